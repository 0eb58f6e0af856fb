/*
 * Holds the event type strings that the native functions and request thread pass to
 * FacebookAPIContext.dispatchEvent. Each is a "facebookapi:"-prefixed name grouped by feature:
 * session, dialog, graph request, permissions, app requests and app invocation. The fields are
 * public static but not final, so any code can reassign them.
 */
package com.elsarix.extension.facebookapi.events;

public class FacebookAPIEvent 
{
	
	/**
	 * Its data is a JSON object with accessToken, userId, userName, firstName, lastName, expiry
	 * and email.
	 */
	public static String SESSION_OPENED					= "facebookapi:session:opened";
	public static String SESSION_OPEN_ERROR				= "facebookapi:session:open:error";
	public static String SESSION_OPEN_CANCELLED			= "facebookapi:session:open:cancelled";
	public static String SESSION_OPEN_DISABLED			= "facebookapi:session:open:disabled";
	
	public static String SESSION_CLOSED					= "facebookapi:session:closed";
	public static String SESSION_CLOSE_ERROR			= "facebookapi:session:close:error";
	
	
	public static String DIALOG_COMPLETED 			= "facebookapi:dialog:completed";
	public static String DIALOG_CANCELLED 			= "facebookapi:dialog:cancelled";
	public static String DIALOG_ERROR 				= "facebookapi:dialog:error";
	
	/**
	 * The graph request thread and the Open Graph story function send these two, addressed to the
	 * caller's callback name.
	 */
	public static String GRAPH_REQUEST_COMPLETED 	= "facebookapi:graphrequest:completed";
	public static String GRAPH_REQUEST_ERROR 		= "facebookapi:graphrequest:error";
	
	public static String REQUEST_PERMISSIONS_COMPLETED 	= "facebookapi:permissions:request:completed";
	public static String REQUEST_PERMISSIONS_CANCELLED 	= "facebookapi:permissions:request:cancelled";
	public static String REQUEST_PERMISSIONS_ERROR 		= "facebookapi:permissions:request:error";
	
	public static String APP_REQUESTS_FOUND 		= "facebookapi:apprequests:found";
	
	public static String APP_INVOKED 				= "facebookapi:app:invoked";
	
	
}
