package com.bravaza.acoustid.exception;

/**
 * Network problem talking to the Acoustid server, the query can be retried
 */
public class NetworkException extends AcoustidException
{
    public NetworkException(String message)
    {
        super(message);
    }
}
