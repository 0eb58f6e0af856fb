package com.adobe.fre;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the AIR runtime's handle on an ActionScript BitmapData. Its bits are 32-bit ARGB
 * pixels in the machine's byte order, as the runtime lays them out.
 */
public class FREBitmapData extends FREObject
{
	private	int			_width;
	private	int			_height;
	private	int[]		_pixels;

	private FREBitmapData( int width, int height, int[] pixels )
	{
		super( pixels );
		_width = width;
		_height = height;
		_pixels = pixels;
	}

	public static FREBitmapData newBitmapData( int width, int height, int[] argbPixels )
	{
		return new FREBitmapData( width, height, argbPixels );
	}

	/** The runtime locks the pixels between acquire and release; nothing else touches them here. */
	public void acquire()
	{
	}

	public void release()
	{
	}

	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}

	/**
	 * Returns a copy, so writes never reach the pixels; AIR's getBits gives the locked pixels
	 * themselves.
	 */
	public ByteBuffer getBits()
	{
		ByteBuffer bits = ByteBuffer.allocate( _pixels.length * 4 ).order( ByteOrder.nativeOrder() );
		bits.asIntBuffer().put( _pixels );
		return bits;
	}
}
