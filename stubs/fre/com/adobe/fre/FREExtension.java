package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's extension entry point (the runtime is not served by any
 * registry). The runtime calls initialize, then createContext, and dispose when it unloads.
 */
public interface FREExtension
{
	void initialize();

	FREContext createContext( String contextType );

	void dispose();
}
