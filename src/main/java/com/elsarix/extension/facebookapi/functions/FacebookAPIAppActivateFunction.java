/*
 * Exposed to AIR as a native function: it reads the app ID and a second string argument and
 * registers an app activation with the SDK's AppEventsLogger, using the activity held by the
 * extension's static context. It returns true, or null if anything throws.
 */
package com.elsarix.extension.facebookapi.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPIContext;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;
import com.facebook.AppEventsLogger;

/**
 * Activates the app with the Facebook app events logger
 * 
 */
public class FacebookAPIAppActivateFunction implements FREFunction 
{
	public static final String TAG = FacebookAPIExtension.ID + "::" + FacebookAPIAppActivateFunction.class.getSimpleName();

	
	
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) 
	{
		FREObject 	result						= null;
		
		// The extension's static context supplies the activity; the FREContext passed in is not
		// used.
		FacebookAPIContext apiContext			= (FacebookAPIContext)FacebookAPIExtension.context;
		
		try
		{
			String		appId					= passedArgs[0].getAsString();
			// the client token is read but not used on Android
			passedArgs[1].getAsString();
		    AppEventsLogger.activateApp( apiContext.getActivity(), appId );
			// When an argument is missing or activation throws, result stays null, so AIR sees
			// null rather than false.
			result 								= FREObject.newObject( true );
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		
		return result;
	}

}
