/*
 * Holds one Java value; each getAs reads it only when it is that exact type, otherwise throwing
 * FRETypeMismatchException.
 */
package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's handle on an ActionScript value: a string, number or boolean.
 */
public class FREObject
{
	private	Object		_value;

	protected FREObject( Object value )
	{
		_value = value;
	}

	public static FREObject newObject( String value )
	{
		return new FREObject( value );
	}

	public static FREObject newObject( double value )
	{
		return new FREObject( value );
	}

	public static FREObject newObject( boolean value )
	{
		return new FREObject( value );
	}

	public String getAsString() throws FRETypeMismatchException
	{
		return as( String.class );
	}

	public int getAsInt() throws FRETypeMismatchException
	{
		return as( Number.class ).intValue();
	}

	public double getAsDouble() throws FRETypeMismatchException
	{
		return as( Number.class ).doubleValue();
	}

	public boolean getAsBool() throws FRETypeMismatchException
	{
		return as( Boolean.class );
	}

	@Override
	public String toString()
	{
		return String.valueOf( _value );
	}

	private <T> T as( Class<T> type ) throws FRETypeMismatchException
	{
		if (!type.isInstance( _value ))
		{
			throw new FRETypeMismatchException( "Not a " + type.getSimpleName() + ": " + _value );
		}
		return type.cast( _value );
	}
}
