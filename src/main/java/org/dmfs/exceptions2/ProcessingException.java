package org.dmfs.exceptions2;

/**
 * An {@link Exception} that indicates some error during processing of a request.
 * 
 * 
 */
public class ProcessingException extends Exception
{

}
