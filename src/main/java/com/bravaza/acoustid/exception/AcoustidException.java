package com.bravaza.acoustid.exception;

/**
 * A query to the Acoustid server failed
 */
public class AcoustidException extends Exception
{
    public AcoustidException(String message)
    {
        super(message);
    }
}
