/*
 * Returns the current session's access token to AIR as a string, or an empty string when the
 * context holds no session. Null is returned only if reading the session or building the FREObject
 * throws.
 */
package com.elsarix.extension.facebookapi.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPIContext;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;

/**
 * returns access token of active session
 * 
 */
public class FacebookAPIGetAccessTokenFunction implements FREFunction 
{
	public static final String TAG = FacebookAPIExtension.ID + "::" + FacebookAPIGetAccessTokenFunction.class.getSimpleName();


	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) 
	{
		Log.d( TAG, "Getting access token..." );
		
		FREObject 	result						= null;
		try
		{
			// An empty string stands for "no session", so AIR gets a String unless an exception
			// occurs.
			String token = "";
			if (((FacebookAPIContext)FacebookAPIExtension.context).getSession() != null)
			{
				token = ((FacebookAPIContext)FacebookAPIExtension.context).getSession().getAccessToken();
			}
			result = FREObject.newObject(token);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

}
