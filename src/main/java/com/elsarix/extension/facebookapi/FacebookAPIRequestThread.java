/*
 * Runs one Graph API call on its own thread and reports the outcome to the AIR side as events
 * through the shared FacebookAPIContext. The constructor stores the path, params, method and
 * callback name, and rewrites them in session-complete mode. run() reads the context's session
 * when it starts and builds a Request on it. It blocks in executeAndWait, then turns the response
 * either into a SESSION_OPENED payload with the user's profile and token, or into a completed or
 * error event addressed to the callback. Callers create the thread and call start().
 */
package com.elsarix.extension.facebookapi;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;

public class FacebookAPIRequestThread extends Thread 
{
	
	private FacebookAPIContext	_context;
	
	private String				_httpMethod;
	private String				_apiPath;
	private Bundle				_params;
	private String				_callback;

	/**
	 * When true, the constructor rewrites the request to a GET of "me", and run() dispatches
	 * SESSION_OPENED with user data instead of a callback event.
	 */
	private Boolean				_isUserRequestForSessionComplete	= false;
	
	
	public FacebookAPIRequestThread( FacebookAPIContext context, String apiPath, Bundle params, String httpMethod, String callback, Boolean isUserRequestForSessionComplete )
	{
		_context						= context;
		
		_apiPath						= apiPath;
		_params							= params;
		_httpMethod						= httpMethod;
		_callback						= callback;
		_isUserRequestForSessionComplete	= isUserRequestForSessionComplete;
		
		// We'll use this for the "me" request after successful completion of an open session request
		if (_isUserRequestForSessionComplete)
		{
			// Session-complete mode overrides whatever path, method and params were passed; the
			// fields of the caller's "me?fields=..." path travel as a param, since the SDK adds
			// its own query to the path.
			_apiPath					= "me";
			_httpMethod					= "GET";
			_params						= new Bundle();
			// For apiPath "me?fields=id,name,email" the bundle gets fields="id,name,email"; a path
			// without a fields query gives a null value.
			_params.putString( "fields", Uri.parse( apiPath ).getQueryParameter( "fields" ) );
		}
	}
	
	
	
    @Override
    public void run()
    {
		String			error				= null;
		String			responseString		= null;

		Session			session				= _context.getSession();		
	
		try
		{			
			final Request request;
			// With no params the two-argument Request is built, so _httpMethod is not used;
			// session-complete mode always supplies a bundle and never takes this branch.
			if (_params == null)
			{
				request					= new Request( session, _apiPath );
			}
			else
			{
				// HttpMethod.valueOf needs an exact enum name such as "GET" or "POST"; lowercase
				// or null throws and ends in the catch as an error.
				request					= new Request( session, _apiPath, _params, HttpMethod.valueOf(_httpMethod) );
			}
			
		    // Blocks until the server answers, which is why this runs on its own thread rather
		    // than the caller's.
		    final Response response 	= request.executeAndWait();
		    
		    
			
			if( _isUserRequestForSessionComplete )
			{
				//
				// Extract user data
				//
				String 			userId			= "unknown";
				String 			userName		= "unknown";
				String 			fName			= "unknown";
				String 			lName			= "unknown";
				String 			userEmail		= "unknown";
				String 			expiry			= "unknown";
				
				TimeZone		tz				= TimeZone.getTimeZone("UTC");
				SimpleDateFormat	df 			= new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
				df.setTimeZone(tz);
				// Formatted in UTC to minute precision, so the zone suffix is always "+0000".
				expiry							= df.format(session.getExpirationDate());
				
				// id and name are read outside the inner try, so a missing one throws to the outer
				// catch and SESSION_OPENED is not sent.
				if (response.getGraphObject() != null)
				{
					// the "me" request returns the user profile, which may contain the email
					userId						= response.getGraphObject().getProperty("id").toString();	
					userName					= response.getGraphObject().getProperty("name").toString();	
					
					// Failures reading the optional fields are swallowed here, so the event still
					// goes out with "unknown" in their place.
					try
					{
						if (response.getGraphObject().getProperty("first_name") != null)
						{
							fName				= response.getGraphObject().getProperty("first_name").toString();	
						}
						
						if (response.getGraphObject().getProperty("last_name") != null)
						{
							lName				= response.getGraphObject().getProperty("last_name").toString();	
						}
						
						if (response.getGraphObject().getProperty("email") != null)
						{
							userEmail			= response.getGraphObject().getProperty("email").toString();	
						}
					}
					catch (Exception ex)
					{
						// leave vars as unknown
					}
				}
				
				// The user's own values are quoted, so a quote in a name stays valid JSON.
				String eventData 				= "{ \"accessToken\": \""+session.getAccessToken()+"\"," +
													" \"userId\": \""+userId+"\"," +
													" \"userName\": "+JSONObject.quote(userName)+"," +
													" \"firstName\": "+JSONObject.quote(fName)+"," +
													" \"lastName\": "+JSONObject.quote(lName)+"," +
													" \"expiry\": \""+expiry+"\"," +
													" \"email\": "+JSONObject.quote(userEmail)+"} ";
				
				
				// Sent with no callback name; an exception before this line instead becomes the
				// error, which is dispatched only if _callback is set.
				_context.dispatchEvent( FacebookAPIEvent.SESSION_OPENED, eventData, null, null );
			}
			else
			{
				// Organise results
				if (response.getGraphObject() != null)
				{
					// Object results win over list results, which win over errors; if all three
					// are null, both strings stay null and a completed event with null data is
					// sent.
					responseString 						= response.getGraphObject().getInnerJSONObject().toString();
				}
				else if (response.getGraphObjectList() != null)
				{
					responseString 						= response.getGraphObjectList().getInnerJSONArray().toString();
				}
				else if (response.getError() != null)
				{
					error 								= response.getError().getRequestResult().toString();
				}
			}
		}
		catch (Exception ex)
		{			
			// getMessage() can be null, in which case error stays null and the completed branch
			// runs with null data.
			error = ex.getMessage(); 
		}
		
		if (responseString != null)
		{
			Log.d ( "GRAPH REQUEST RESPONSE", "> "+responseString );
		}
		
		if (error != null)
		{
			Log.d ( "GRAPH REQUEST ERROR", "> "+error );
		}
		
		
		//
		// Respond to the AS3 callback
		//
		if (_callback != null)
		{
			// Nothing is dispatched without a callback name; an error takes precedence over any
			// response text.
			if (error != null)
			{
				_context.dispatchEvent( FacebookAPIEvent.GRAPH_REQUEST_ERROR, null, error, _callback );
			}
			else
			{
				_context.dispatchEvent( FacebookAPIEvent.GRAPH_REQUEST_COMPLETED, responseString, null, _callback );
			}
		}
    }
    
}
