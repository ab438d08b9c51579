package com.bravaza.acoustid.query;

/**
 * Parameters of a fingerprint submission
 */
public enum AcoustIdSubmitParams
{
    CLIENT("client"),
    USER("user"),
    FORMAT("format"),
    FINGERPRINT("fingerprint"),
    DURATION("duration"),
    MBID("mbid"),
    TRACK("track"),
    ARTIST("artist");

    private String param;

    AcoustIdSubmitParams(String param)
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
