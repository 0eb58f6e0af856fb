/*
 * Reports to AIR whether the context's session is open, as a Boolean. Null is returned instead if
 * the session is missing or the check throws.
 */
package com.elsarix.extension.facebookapi.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPIContext;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;

/**
 * returns boolean of is session open
 * 
 */
public class FacebookAPIIsSessionOpenFunction implements FREFunction 
{
	public static final String TAG = FacebookAPIExtension.ID + "::" + FacebookAPIIsSessionOpenFunction.class.getSimpleName();

	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) 
	{
		FREObject 	result						= null;		
		
		try
		{
			// The session state is read fresh on each call; nothing is cached here.
			Boolean isSessionOpen				= ((FacebookAPIContext)FacebookAPIExtension.context).getSession().isOpened();
			result 								= FREObject.newObject( isSessionOpen.booleanValue() );
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// A null result means the state could not be read, which AIR can tell apart from false.
		return result;
	}

}
