/*
 * Converts runtime objects passed from the extension caller into Java values, Android bundles,
 * bitmaps and encoded images, and reports errors back through the context. Most converters catch
 * their own exceptions and return null, an empty array or a sentinel instead of throwing. The two
 * static flags are mutable and shared by every caller: one gates stack traces in handleException
 * and the other gates debug logging.
 */
package com.elsarix.extension.facebookapi.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;
import com.elsarix.extension.facebookapi.events.ExtensionEvent;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class FREUtils
{
	public 	static Boolean	DEBUG_ENABLED = true;
	public 	static Boolean	DEBUG_OUTPUTS_ENABLED = true;
	
	public static void log( String TAG, String message )
	{
		if ( DEBUG_OUTPUTS_ENABLED )
		{
			// The tag is prefixed with the extension ID, so log lines from every caller share one
			// filter prefix.
			Log.d( FacebookAPIExtension.ID + "::" + TAG, message );
		}
	}
	
	public static void handleException( FREContext context, Exception e )
	{
		if ( DEBUG_ENABLED )
		{
			e.printStackTrace();
		}
		if (context != null)
		{
			// The error reaches the caller asynchronously as a status event whose level is the
			// error code and whose payload is the exception message.
			context.dispatchStatusEventAsync( ExtensionEvent.ERROR, e.getMessage() );
		}
	}
	
	public static String[] GetObjectAsArrayOfStrings( FREArray values )
	{
		String[] retArray;
		try
		{
			int i = 0;
			int len = (int)values.getLength();
			retArray = new String[len];
			for ( i = 0; i < len; i++ )
			{
				FREObject value = values.getObjectAt( i );
				retArray[i] = value.getAsString();
			}
		}
		catch (Exception e)
		{
			// One unreadable element discards the whole result, unlike FREArrayToStringList, which
			// skips that element and keeps the rest.
			retArray = new String[0];
		}
		return retArray;
	}
	
	public static int[] GetObjectAsArrayOfNumbers( FREArray values )
	{
		int[] retArray;
		try
		{
			int i = 0;
			int len = (int)values.getLength();
			retArray = new int[len];
			for ( i = 0; i < len; i++ )
			{
				FREObject value = values.getObjectAt( i );
				retArray[i] = value.getAsInt();
			}
		}
		catch (Exception e)
		{
			retArray = new int[0];
		}
		return retArray;
	}
	
	public static String FREObjectToString( FREObject obj )
	{
		String ret = null;
		try
		{
			ret = obj.getAsString();
		} 
		catch (FRETypeMismatchException e) 
		{
			ret = null;
		} 
		catch (Exception e)
		{
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}
	
	public static double FREObjectToDouble( FREObject obj )
	{
		// -999999 marks a failed read; callers compare against it, so a real value of -999999 is
		// indistinguishable from failure.
		double ret = -999999;
		try
		{
			ret = obj.getAsDouble();
		} 
		catch (FRETypeMismatchException e) 
		{
			ret = -999999;
		} 
		catch (Exception e)
		{
			ret = -999999;
			e.printStackTrace();
		}
		return ret;
	}
	
	public static Boolean FREObjectToBool( FREObject obj )
	{
		// Null means the value could not be read as a boolean; callers must check before unboxing.
		Boolean ret = null;
		try
		{
			ret = obj.getAsBool();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static List<String> FREArrayToStringList( FREArray arr )
	{
		List<String> results = null;
		try
		{
			results = new ArrayList<String>();
			for ( int i = 0; i < arr.getLength(); ++i )
			{
				try
				{
					// A non-string element still adds null here, because FREObjectToString
					// swallows the mismatch; only exceptions from the array itself skip an
					// element.
					results.add( FREUtils.FREObjectToString( arr.getObjectAt( i ) ) );
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			results = null;
		}
		return results;
	}
	
	public static Bundle FREKeyValueArraysToBundle( FREArray keys, FREArray values )
	{
		Bundle results = null;
		try
		{
			results = new Bundle();
			// Pairs beyond the shorter array are ignored; for example, three keys and two values
			// give two entries.
			long len = Math.min( keys.getLength(), values.getLength());
			for ( int i=0; i < len; i++)
			{
				try 
				{
					String key = FREUtils.FREObjectToString(  keys.getObjectAt( i ) );
					String value = FREUtils.FREObjectToString(  values.getObjectAt( i ) );
					results.putString( key, value );
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			results = null;
		}
		
		return results;
	}
	
	public static Bundle FREKeyValueArraysToBundleOfStringOrDouble( FREArray keys, FREArray values )
	{
		Bundle results = null;
		try
		{
			results = new Bundle();
			long len = Math.min( keys.getLength(), values.getLength());
			for ( int i=0; i < len; i++)
			{
				try 
				{
					String key = FREUtils.FREObjectToString(  keys.getObjectAt( i ) );
					String value = FREUtils.FREObjectToString(  values.getObjectAt( i ) );
					double valueDouble = -999999;
					// The string read is tried first, and a number fails it with a type mismatch.
					// For example, with value 4.5, the string read returns null, the double read
					// returns 4.5, and putDouble stores it. A value that is neither a string nor a
					// number is left out.
					if ( value == null ) valueDouble = FREUtils.FREObjectToDouble(  values.getObjectAt( i ) );
					
					if ( value != null )
					{
						results.putString( key, value );
					}
					else if ( valueDouble != -999999 )
					{
						results.putDouble( key, valueDouble );
					}
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			results = null;
		}
		
		return results;
	}
	
	public static Bitmap FREBitmapDataObjectToBitmap( FREObject bitmapData )
	{
		Bitmap b = null;
		
		try
		{
			FREBitmapData bd = (FREBitmapData) bitmapData;
			// The pixel data must be acquired before the width, height and bits can be read.
			bd.acquire();
			int width = bd.getWidth();
			int height = bd.getHeight();
			b = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
			// The bits are premultiplied ARGB ints in the machine's byte order, not the bitmap's
			// channel order, so they go in as colours; unmarked, the bitmap stores them unconverted.
			int[] pixels = new int[ width * height ];
			bd.getBits().order( ByteOrder.nativeOrder() ).asIntBuffer().get( pixels );
			// The premultiplied flag is cleared so setPixels stores the ints without conversion,
			// then set again so the bitmap is treated as premultiplied.
			b.setPremultiplied( false );
			b.setPixels( pixels, 0, width, 0, 0, width, height );
			b.setPremultiplied( true );
			
			bd.release();
		}
		catch ( Exception e )
		{
			b = null;
		}
		
		return b;
	}
	
	public static byte[] FREBitmapDataObjectToImageByteArray( FREObject bitmapData, String format, int quality )
	{
		Bitmap image = FREUtils.FREBitmapDataObjectToBitmap( bitmapData );
		byte[] ba = null;
		
		try
		{
			if (image != null )
			{
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				// A format other than "png" or "jpg" writes nothing, so an empty array is
				// returned; a failed conversion leaves the result null.
				if ( format.equalsIgnoreCase( "png" ) )
				{
					image.compress( Bitmap.CompressFormat.PNG, quality, outStream );
				}
				else if ( format.equalsIgnoreCase( "jpg" ) )
				{
					image.compress( Bitmap.CompressFormat.JPEG, quality, outStream );
				}
				ba = outStream.toByteArray();
				outStream.close();
			}
		}
		catch ( Exception e )
		{
		}
		
		return ba;
	}
	
	/**
	 * Moves the view to index 0 of its parent without removing it.
	 */
	public static void moveToBack( View view ) 
	{
		ViewGroup vg = (ViewGroup) view.getParent();
		int index = vg.indexOfChild(view);
		// Each pass moves the first child to the end, so after index passes the view is first. For
		// example, [A, B, V, C] with index 2 becomes [B, V, C, A], then [V, C, A, B].
		for (int i = 0; i < index; i++) 
		{
			vg.bringChildToFront( vg.getChildAt(0) );
		}
	}
}
