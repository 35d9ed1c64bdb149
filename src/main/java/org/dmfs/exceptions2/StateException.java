package org.dmfs.exceptions2;

/**
 * An {@link Exception} that indicates that an object was in a state that prevents the operation from succeeding. This is not related to the given input.
 * 
 * 
 */
public class StateException extends Exception
{

}
