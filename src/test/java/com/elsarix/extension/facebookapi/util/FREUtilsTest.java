/*
 * Checks the FREUtils conversions that the functions use to read their arguments. Key and value
 * arrays pair by position into a Bundle, and a bitmap encodes as JPEG, gives an empty array for an
 * unsupported format, or null when the object is not a bitmap.
 */
package com.elsarix.extension.facebookapi.util;

import android.os.Bundle;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elsarix.extension.facebookapi.example.FacebookAPIExample.*;
import static org.junit.Assert.*;

/**
 * The conversions that the functions read their arguments with.
 */
@RunWith( RobolectricTestRunner.class )
public class FREUtilsTest
{
	@Test
	public void keyValueArraysPairUpToTheShorterAndKeepOnlyStrings()
	{
		FREArray values = FREArray.newArray( FREObject.newObject( "1" ), FREObject.newObject( 2.0 ) );
		// Three keys but two values, so "c" has no value and only two pairs are made.
		Bundle bundle = FREUtils.FREKeyValueArraysToBundle( strings( "a", "b", "c" ), values );
		assertEquals( 2, bundle.size() );
		assertEquals( "1", bundle.getString( "a" ) );
		// "b" is paired with a number, which does not read back as a string.
		assertNull( bundle.getString( "b" ) );
	}

	@Test
	public void bitmapDataEncodesAsTheNamedFormat()
	{
		byte[] jpeg = FREUtils.FREBitmapDataObjectToImageByteArray( redSquare(), "JPG", 80 );
		// 0xFF 0xD8 is the start-of-image marker that begins every JPEG file.
		assertEquals( (byte) 0xFF, jpeg[0] );
		assertEquals( (byte) 0xD8, jpeg[1] );
		// An unsupported format name gives an empty array, while a non-bitmap object (next line)
		// gives null.
		assertEquals( 0, FREUtils.FREBitmapDataObjectToImageByteArray( redSquare(), "gif", 80 ).length );
		assertNull( FREUtils.FREBitmapDataObjectToImageByteArray( FREObject.newObject( "not a bitmap" ), "png", 80 ) );
	}
}
