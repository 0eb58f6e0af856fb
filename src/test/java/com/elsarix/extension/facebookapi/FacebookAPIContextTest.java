/*
 * Checks the context as the host starts it with no cached token and no Graph server. The tests
 * cover the name-to-class table that getFunctions returns, the answers given before initialise,
 * the closed session and the error event that follow initialise, and the flush-behaviour setting.
 * Each test resets the SDK's static context and then builds a fresh Activity and context through
 * the example's start helper.
 */
package com.elsarix.extension.facebookapi;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.facebook.AppEventsLogger;
import com.facebook.Session;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.elsarix.extension.facebookapi.example.FacebookAPIExample.*;
import static org.junit.Assert.*;

/**
 * The context as the AIR runtime joins it, with no cached token and no Graph server.
 */
@RunWith( RobolectricTestRunner.class )
public class FacebookAPIContextTest
{
	private FREContext		context;

	@Before
	public void setUp()
	{
		// The SDK keeps the first Application it sees for its token cache, which may be another
		// test's, with a token cached.
		ReflectionHelpers.setStaticField( Session.class, "staticContext", null );
		// No token is cached for this Activity, so any session built later starts closed.
		context = start( Robolectric.buildActivity( Activity.class ).setup().get() );
	}

	@Test
	public void registersEveryFunctionUnderItsName()
	{
		Map<String, FREFunction> functions = context.getFunctions();
		String[] names = { "initialise", "isSessionOpen", "getAccessToken", "graphRequest", "graphRequestWithImage",
				"openGraphStoryWithAPI", "appActivate", "publishInstall", "setAppEventsFlushBehaviour" };
		// Comparing sizes first makes an extra, unexpected name fail the test, not only a missing
		// one.
		assertEquals( names.length, functions.size() );
		for (String name : names)
		{
			// Derives the expected class from the function name, e.g. "graphRequest" gives
			// "FacebookAPIGraphRequestFunction".
			String className = "FacebookAPI" + Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 ) + "Function";
			assertEquals( className, functions.get( name ).getClass().getSimpleName() );
		}
	}

	@Test
	public void answersBeforeASessionExists() throws Exception
	{
		// Before initialise no session exists: isSessionOpen and graphRequest return null, and
		// getAccessToken returns an empty string.
		assertNull( call( context, "isSessionOpen" ) );
		assertEquals( "", call( context, "getAccessToken" ).getAsString() );
		assertNull( call( context, "graphRequest", FREObject.newObject( "me" ), strings(), strings(), FREObject.newObject( "GET" ), FREObject.newObject( "onMe" ) ) );
	}

	@Test
	public void initialiseWithoutCachedTokenLeavesTheSessionClosed() throws Exception
	{
		assertTrue( call( context, "initialise", FREObject.newObject( APP_ID ) ).getAsBool() );
		assertEquals( APP_ID, ((FacebookAPIContext) context).getSession().getApplicationId() );
		assertFalse( call( context, "isSessionOpen" ).getAsBool() );

		// graphRequest still returns true with a closed session; the failure arrives afterwards as
		// a GRAPH_REQUEST_ERROR event whose error text starts with "No session is open".
		assertTrue( call( context, "graphRequest", FREObject.newObject( "me" ), strings(), strings(), FREObject.newObject( "GET" ), FREObject.newObject( "onMe" ) ).getAsBool() );
		String[] event = nextEvent();
		assertEquals( FacebookAPIEvent.GRAPH_REQUEST_ERROR, event[0] );
		assertTrue( new JSONObject( event[1] ).getString( "error" ).startsWith( "No session is open" ) );
	}

	@Test
	public void setAppEventsFlushBehaviourTakesManualInAnyCase() throws Exception
	{
		// Upper-case "MANUAL" is accepted, which shows that the mode name is matched without
		// regard to case.
		assertTrue( call( context, "setAppEventsFlushBehaviour", FREObject.newObject( "MANUAL" ) ).getAsBool() );
		assertEquals( AppEventsLogger.FlushBehavior.EXPLICIT_ONLY, AppEventsLogger.getFlushBehavior() );
		call( context, "setAppEventsFlushBehaviour", FREObject.newObject( "auto" ) );
		assertEquals( AppEventsLogger.FlushBehavior.AUTO, AppEventsLogger.getFlushBehavior() );
		// With no argument the function returns null and does not throw.
		assertNull( call( context, "setAppEventsFlushBehaviour" ) );
	}
}
