/*
 * Activates app-event logging for the current activity with the app ID passed as the first
 * argument, and returns true to the caller. Any exception, such as a missing argument, is printed
 * and leaves the result null.
 */
package com.elsarix.extension.facebookapi.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;
import com.elsarix.extension.facebookapi.util.FREUtils;
import com.facebook.AppEventsLogger;

public class FacebookAPIPublishInstallFunction implements FREFunction
{
	public static final String TAG = FacebookAPIExtension.ID + "::" + FacebookAPIPublishInstallFunction.class.getSimpleName();
	
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		// Stays null unless activation completes, so the caller sees null instead of true on
		// failure.
		FREObject result = null;
		
		try
		{
			String appId = FREUtils.FREObjectToString( args[0] );
			AppEventsLogger.activateApp( context.getActivity(), appId );
			result = FREObject.newObject( true );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}

}
