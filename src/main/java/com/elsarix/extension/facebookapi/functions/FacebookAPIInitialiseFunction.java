package com.elsarix.extension.facebookapi.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPIContext;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;
import com.elsarix.extension.facebookapi.FacebookAPIRequestThread;
import com.elsarix.extension.facebookapi.util.FREUtils;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Performs any initialisation of the extension. Sets the application ID and
 * reopens a stored session if a token was loaded.
 * 
 */
public class FacebookAPIInitialiseFunction implements FREFunction 
{
	/**
	 * Tag combines the extension ID and class name for log filtering.
	 */
	public static final String TAG = FacebookAPIExtension.ID + "::" + FacebookAPIInitialiseFunction.class.getSimpleName();


	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) 
	{
		Log.d( TAG, "Called initialise" );
		
		FREObject 	result						= null;
		
		try
		{
			String appId						= FREUtils.FREObjectToString( passedArgs[0] );
		    Log.d( TAG, "Initialising Facebook with app ID: "+appId );
			((FacebookAPIContext)FacebookAPIExtension.context).setApplicationID( appId );
			
			
			Session session						= ((FacebookAPIContext)FacebookAPIExtension.context).getSession();
			Log.d( TAG, "Got session for app ID: "+session.getApplicationId());
			
			// Open the stored session if a token was loaded
			if (session.getState().equals( SessionState.CREATED_TOKEN_LOADED))
			{
				// The session must be active before opening so the SDK uses it.
				Session.setActiveSession(session);		
			    
				try
				{
					// Null means no activity or permissions are passed, so no login UI is shown.
					session.openForRead( null );
				
					if(session.isOpened()) 
					{ 
						// request the user info; the thread dispatches the session opened event with the user data
						FacebookAPIRequestThread t	= new FacebookAPIRequestThread( ((FacebookAPIContext)FacebookAPIExtension.context), "me?fields=id,name,email,first_name,last_name", null, "GET", null, true );
						t.start();
						
				    }
				}
				catch (UnsupportedOperationException ex)
				{
					// ignored
				}
			}
			
			// Returns true even when no stored session was reopened.
			result 								= FREObject.newObject( true );
		}
		catch (Exception ex)
		{
		    Log.d( TAG, "ERROR in initialise method" );
		    FREUtils.handleException( context, ex );
		}
		
		return result;
	}

}
