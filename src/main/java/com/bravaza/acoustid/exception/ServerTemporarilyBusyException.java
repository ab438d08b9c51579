package com.bravaza.acoustid.exception;

/**
 * Acoustid server replied with Bad Gateway (502) or Service Temporarily Unavailable (503)
 */
public class ServerTemporarilyBusyException extends NetworkException
{
    public ServerTemporarilyBusyException(String message)
    {
        super(message);
    }
}
