package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for the AIR runtime's extension context. The host hands it the app's Activity and a
 * listener that receives the status events that the ActionScript side would get.
 */
public abstract class FREContext
{
	private	Activity						_activity;
	private	BiConsumer<String, String>		_statusListener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return _activity;
	}

	public void setActivity( Activity activity )
	{
		_activity = activity;
	}

	public void setStatusListener( BiConsumer<String, String> listener )
	{
		_statusListener = listener;
	}

	/**
	 * Delivers at once on this thread; AIR queues the event instead.
	 */
	public void dispatchStatusEventAsync( String code, String level )
	{
		if (_statusListener != null)
		{
			_statusListener.accept( code, level );
		}
	}
}
