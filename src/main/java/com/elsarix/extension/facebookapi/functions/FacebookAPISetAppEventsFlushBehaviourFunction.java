/*
 * Sets how app events are flushed from the string in the first argument, and returns true once the
 * behaviour is set. A missing or null argument throws inside the try, so the exception is printed
 * and null is returned.
 */
package com.elsarix.extension.facebookapi.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;
import com.facebook.AppEventsLogger;

public class FacebookAPISetAppEventsFlushBehaviourFunction implements FREFunction
{
	public static final String TAG = FacebookAPIExtension.ID + "::" + FacebookAPISetAppEventsFlushBehaviourFunction.class.getSimpleName();
	
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;
		
		try
		{
			String behaviour = args[0].getAsString();
			// The match is case-insensitive, so "Manual" also selects explicit-only flushing; any
			// other text, such as "auto", falls through to automatic flushing.
			if (behaviour.equalsIgnoreCase( "manual" ))
			{
				AppEventsLogger.setFlushBehavior( AppEventsLogger.FlushBehavior.EXPLICIT_ONLY );
			}
			else
			{
				AppEventsLogger.setFlushBehavior( AppEventsLogger.FlushBehavior.AUTO );				
			}
			
			result = FREObject.newObject( true );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}

}
