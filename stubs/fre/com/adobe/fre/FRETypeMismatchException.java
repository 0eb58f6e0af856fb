package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's exception for reading an object as the wrong type.
 */
public class FRETypeMismatchException extends Exception
{
	public FRETypeMismatchException( String message )
	{
		super( message );
	}
}
