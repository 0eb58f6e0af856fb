package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's native function: ExtensionContext.call(name, args) lands here.
 */
public interface FREFunction
{
	FREObject call( FREContext context, FREObject[] args );
}
