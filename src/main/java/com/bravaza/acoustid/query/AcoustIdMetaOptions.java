package com.bravaza.acoustid.query;

/**
 * Values of the meta parameter, each adds that information to the lookup results
 */
public enum AcoustIdMetaOptions
{
    RECORDINGS("recordings"),
    RECORDINGIDS("recordingids"),
    RELEASES("releases"),
    RELEASEIDS("releaseids"),
    RELEASEGROUPS("releasegroups"),
    TRACKS("tracks"),
    USERMETA("usermeta"),
    SOURCES("sources"),
    COMPRESS("compress");

    private String param;

    AcoustIdMetaOptions(String param)
    {
        this.param = param;
    }

    /**
     * The name the web service takes
     */
    public String getParam()
    {
        return param;
    }
}
