package org.dmfs.dav.exceptions;

/**
 * Thrown when authentication failed.
 * 
 */
public class DavAuthException extends Exception
{
}
