package com.elsarix.extension.facebookapi.events;

/**
 * Event type strings of the extension itself, apart from the Facebook ones.
 */
public class ExtensionEvent 
{
	
	public static String ERROR							= "extension:error";
	
}
