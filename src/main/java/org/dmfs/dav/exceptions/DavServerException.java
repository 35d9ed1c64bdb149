package org.dmfs.dav.exceptions;

import java.io.IOException;

/**
 * Thrown when a dav server failed to process a request.
 * 
 */
public class DavServerException extends IOException
{
}
