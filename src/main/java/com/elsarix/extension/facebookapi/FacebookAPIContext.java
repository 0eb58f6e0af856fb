package com.elsarix.extension.facebookapi;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.extension.facebookapi.functions.*;
import com.facebook.Session;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The extension context: maps the ActionScript function names to the functions, holds the
 * Facebook session of the app and dispatches events to the AIR side.
 */
public class FacebookAPIContext extends FREContext 
{
	
	/**
	 * Null until initialise calls setApplicationID, and again after dispose; the functions read it
	 * through getSession.
	 */
	private Session				_session;
	
	
	/**
	 * Builds the session for the app; it loads the token that an earlier login cached, if any.
	 */
	public void setApplicationID( String appId )
	{
		// Needs the Activity from setActivity first. Each call replaces the previous session.
		_session								= new Session.Builder( getActivity() ).setApplicationId( appId ).build();
	}
	
	public Session getSession()
	{
		return _session;
	}
	
	/**
	 * Sends one status event of the given type; its level is a JSON object with the data, error
	 * and callback that are not null, so the AS3 side can route it.
	 */
	public void dispatchEvent( String type, String data, String error, String callback )
	{
		// org.json removes a key whose value is put as null, which keeps the null fields out of
		// the level.
		try
		{
			JSONObject level					= new JSONObject();
			level.put( "data", data );
			level.put( "error", error );
			level.put( "callback", callback );
			dispatchStatusEventAsync( type, level.toString() );
		}
		catch (Exception e)
		{
			// Any failure is only printed and the event dropped, so the AIR side never receives
			// it.
			e.printStackTrace();
		}
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() 
	{
		// A new map on each call; the keys are the names the ActionScript side calls, and the
		// context test checks every one.
		Map<String, FREFunction> functionMap	= new HashMap<String, FREFunction>();
		
		functionMap.put( "initialise",					new FacebookAPIInitialiseFunction() );
		functionMap.put( "isSessionOpen",				new FacebookAPIIsSessionOpenFunction() );
		functionMap.put( "getAccessToken",				new FacebookAPIGetAccessTokenFunction() );
		functionMap.put( "graphRequest",				new FacebookAPIGraphRequestFunction() );
		functionMap.put( "graphRequestWithImage",		new FacebookAPIGraphRequestWithImageFunction() );
		functionMap.put( "openGraphStoryWithAPI",		new FacebookAPIOpenGraphStoryWithAPIFunction() );
		functionMap.put( "appActivate",					new FacebookAPIAppActivateFunction() );
		functionMap.put( "publishInstall",				new FacebookAPIPublishInstallFunction() );
		functionMap.put( "setAppEventsFlushBehaviour",	new FacebookAPISetAppEventsFlushBehaviourFunction() );
		
		return functionMap;
	}
	
	@Override
	public void dispose() 
	{
		_session								= null;
	}
	
}
