package com.elsarix.extension.facebookapi;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension's initializer, which the AIR runtime loads; it keeps the one context that the
 * functions reach through {@link #context}.
 */
public class FacebookAPIExtension implements FREExtension 
{
	
	public static final String	ID				= "com.elsarix.extension.facebookapi";
	
	/**
	 * Static, and each createContext overwrites it, so only the latest context is reachable.
	 */
	public static FREContext	context;
	
	
	@Override
	public FREContext createContext( String contextType ) 
	{
		// contextType is ignored; every type gets the same kind of context.
		context									= new FacebookAPIContext();
		return context;
	}

	@Override
	public void dispose() 
	{
		context									= null;
	}
	
	@Override
	public void initialize() 
	{
	}
	
}
