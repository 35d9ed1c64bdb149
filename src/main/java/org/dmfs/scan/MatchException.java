package org.dmfs.scan;

/**
 * This exception is thrown to cancel a matching process.
 */
public final class MatchException extends Exception
{

}
