package org.dmfs.dav;

import java.io.IOException;

/**
 * Thrown when the connection to a dav server failed.
 * 
 */
public class DavConnectionException extends IOException
{
}
