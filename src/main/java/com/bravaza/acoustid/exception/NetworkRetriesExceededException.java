package com.bravaza.acoustid.exception;

/**
 * Every retry to the Acoustid server failed, so the query is given up
 */
public class NetworkRetriesExceededException extends AcoustidException
{
    public NetworkRetriesExceededException(String message)
    {
        super(message);
    }
}
