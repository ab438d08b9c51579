package com.bravaza.acoustid.query;

/**
 * Parameters of the lookup, track and user queries
 */
public enum AcoustIdLookupParams
{
    FORMAT("format"),
    CLIENT("client"),
    USER("user"),
    TRACKID("trackid"),
    META("meta"),
    FINGERPRINT("fingerprint"),
    DURATION("duration"),
    BATCH("batch"),
    MBID("mbid");

    private String param;

    AcoustIdLookupParams(String param)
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
