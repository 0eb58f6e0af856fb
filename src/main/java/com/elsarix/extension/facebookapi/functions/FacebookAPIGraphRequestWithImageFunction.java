/*
 * Performs the same flow as the plain graph request but takes six arguments, with argument 3
 * holding image data. FREUtils turns that data into PNG bytes, which are placed in the params
 * under "picture" before the request thread starts. With an open session the thread performs the
 * request and dispatches the result to the callback; otherwise GRAPH_REQUEST_ERROR is dispatched
 * at once. True is returned when the call is handled, null when an exception is caught.
 */
package com.elsarix.extension.facebookapi.functions;

import android.os.Bundle;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPIContext;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;
import com.elsarix.extension.facebookapi.FacebookAPIRequestThread;
import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.elsarix.extension.facebookapi.util.FREUtils;

/**
 * Performs a graph request with the specified API path and parameters.
 * 
 */
public class FacebookAPIGraphRequestWithImageFunction implements FREFunction 
{
	public static final String TAG = FacebookAPIExtension.ID + "::" + FacebookAPIGraphRequestWithImageFunction.class.getSimpleName();

	
	@Override
	public FREObject call(FREContext context, FREObject[] passedArgs) 
	{
		FREObject 	result						= null;
		
		try
		{
			String apiPath						= FREUtils.FREObjectToString( passedArgs[0] );
			Bundle dataBundle					= FREUtils.FREKeyValueArraysToBundle( (FREArray)passedArgs[1], (FREArray)passedArgs[2] );
			// Because of the image argument, the HTTP method and callback shift to indexes 4 and
			// 5.
			byte[] rawBytesImage 				= FREUtils.FREBitmapDataObjectToImageByteArray( passedArgs[3], "png",  80 );
			String httpMethod					= FREUtils.FREObjectToString( passedArgs[4] );
			String callback						= FREUtils.FREObjectToString( passedArgs[5] );
		    
			
			// If conversion yields null, the request is sent without a "picture" param.
			if(rawBytesImage!=null) dataBundle.putByteArray("picture", rawBytesImage);
				    		    
			
			if(((FacebookAPIContext)FacebookAPIExtension.context).getSession().isOpened()) 
			{
				// The bytes ride in the bundle, so the thread builds its Request with params and
				// the given method.
				FacebookAPIRequestThread t	= new FacebookAPIRequestThread( ((FacebookAPIContext)FacebookAPIExtension.context), apiPath, dataBundle, httpMethod, callback, false );
				t.start();
		    }
			else
			{
				((FacebookAPIContext)FacebookAPIExtension.context).dispatchEvent( FacebookAPIEvent.GRAPH_REQUEST_ERROR, null, "No session is open. Login first to perform graph requests.", callback );
			}
			
			// True is returned whether or not a session was open; the outcome comes as an event.
			result 								= FREObject.newObject( true );
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}

}
