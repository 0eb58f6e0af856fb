package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's handle on an ActionScript Array or Vector.
 */
public class FREArray extends FREObject
{
	private	FREObject[]		_elements;

	private FREArray( FREObject[] elements )
	{
		super( elements );
		_elements = elements;
	}

	public static FREArray newArray( FREObject... elements )
	{
		return new FREArray( elements );
	}

	public long getLength()
	{
		return _elements.length;
	}

	public FREObject getObjectAt( long index )
	{
		return _elements[(int) index];
	}
}
