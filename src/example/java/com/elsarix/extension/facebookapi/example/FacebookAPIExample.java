/*
 * Plays the AIR host against the Graph API server that GraphServer runs in memory, then prints
 * each return value and each status event. start builds the extension and its context, gives the
 * context an Activity and routes every status event into a static queue. nextEvent drains that
 * queue while idleUntil pumps Robolectric's main looper, where the SDK delivers its callbacks. run
 * depends on an order of steps: the server starts first, the token is cached before initialise,
 * and each nextEvent follows the call whose event it waits for. The tests reuse the static helpers
 * through a static import.
 */
package com.elsarix.extension.facebookapi.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;
import com.facebook.AppEventsLogger;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import stubs.GraphServer;

/**
 * The example: does the AIR runtime's part (loads the extension, makes its context, hands it the
 * Activity and calls its functions by name) against the Graph stand-in, and prints each return
 * value and each status event. Run under Robolectric, as the README says.
 */
@RunWith( RobolectricTestRunner.class )
public class FacebookAPIExample
{
	/**
	 * Shared with the tests through static import; TOKEN is the key GraphServer maps to the test
	 * user, so requests that carry it resolve "me" to that user.
	 */
	public static final String				APP_ID		= "424242";
	public static final String				TOKEN		= "EAAB-example-token";

	/**
	 * A thread-safe queue of { code, level } pairs, so events added on whichever thread the SDK's
	 * callbacks run on can be polled by the test thread; being static, it outlives each context.
	 */
	private static final BlockingQueue<String[]>	events	= new LinkedBlockingQueue<>();

	/** The runtime's part: initialize, createContext, and the context's Activity and events. */
	public static FREContext start( Activity activity )
	{
		// Same order as the runtime: initialize, then createContext; the context type argument is
		// not used by FacebookAPIExtension.
		FREExtension extension = new FacebookAPIExtension();
		extension.initialize();
		FREContext context = extension.createContext( null );
		// Needed before any function runs, because setApplicationID builds the Session from
		// getActivity().
		context.setActivity( activity );
		// The queue is static, so events left over from an earlier start would otherwise be read
		// as this context's.
		events.clear();
		context.setStatusListener( ( code, level ) ->
		{
			System.out.println( "  event " + code + " " + level );
			events.add( new String[] { code, level } );
		} );
		return context;
	}

	public static FREObject call( FREContext context, String name, FREObject... args )
	{
		// getFunctions builds a new map on each call; a name that is not in it makes get return
		// null, and this line then throws NullPointerException.
		FREObject result = context.getFunctions().get( name ).call( context, args );
		System.out.println( name + " returned " + result );
		return result;
	}

	/** The next status event as { code, level }, or null when none comes within 30 seconds. */
	public static String[] nextEvent()
	{
		// idleUntil also returns once its 30 seconds run out, so poll gives null when no event
		// arrived.
		idleUntil( () -> !events.isEmpty() );
		return events.poll();
	}

	/** Runs the main looper, where the SDK's callbacks land, until done or 30 seconds pass. */
	public static void idleUntil( BooleanSupplier done )
	{
		// 30000 ms, the limit that nextEvent's javadoc states.
		long deadline = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline)
		{
			// Runs the tasks already queued on the main looper, which is where the SDK's callbacks
			// are posted; without it, the loop would never see an event.
			shadowOf( Looper.getMainLooper() ).idle();
			// Gives other threads, such as GraphServer's handler, a turn between checks of the
			// busy loop.
			Thread.yield();
		}
	}

	/** Saves a token with the SDK's own cache, as an earlier login would have. */
	public static void cacheToken( Context context, String token )
	{
		Bundle cached = new Bundle();
		TokenCachingStrategy.putToken( cached, token );
		// Expiry one hour ahead (3600000 ms), so the session built by setApplicationID treats the
		// cached token as still valid and reopens.
		TokenCachingStrategy.putExpirationDate( cached, new Date( System.currentTimeMillis() + 3600000L ) );
		// Writes to the SDK's SharedPreferences for this context, where the Session built in
		// setApplicationID looks for it.
		new SharedPreferencesTokenCachingStrategy( context ).save( cached );
	}

	/**
	 * Wraps each Java string as an FREObject in order; with no arguments it gives an empty array,
	 * which the graph calls use to mean no parameters.
	 */
	public static FREArray strings( String... values )
	{
		FREObject[] elements = new FREObject[values.length];
		for (int i = 0; i < values.length; i++)
		{
			elements[i] = FREObject.newObject( values[i] );
		}
		return FREArray.newArray( elements );
	}

	public static FREBitmapData redSquare()
	{
		// A 2 by 2 image: four ARGB pixels, each with full alpha and full red.
		return FREBitmapData.newBitmapData( 2, 2, new int[] { 0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0xFFFF0000 } );
	}

	public static GraphServer graphWithUser() throws Exception
	{
		GraphServer graph = GraphServer.start();
		// addUser maps TOKEN to the profile's id, 100001, so "me" and any request carrying this
		// token resolve to this profile.
		graph.addUser( TOKEN, new JSONObject( "{\"id\":\"100001\",\"name\":\"Ada Lovelace\",\"first_name\":\"Ada\","
				+ "\"last_name\":\"Lovelace\",\"email\":\"ada@example.com\"}" ) );
		return graph;
	}

	@Test
	public void run() throws Exception
	{
		// The server starts first because start() points the SDK's domain and HTTPS socket factory
		// at it before any request is made.
		GraphServer graph = graphWithUser();
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		// The token must be cached before initialise, which loads it when it builds the session.
		cacheToken( activity, TOKEN );
		FREContext context = start( activity );

		call( context, "initialise", FREObject.newObject( APP_ID ) );
		// Waits for the event that initialise's reopening of the cached session produces.
		nextEvent();
		call( context, "isSessionOpen" );
		call( context, "getAccessToken" );

		FREObject get = FREObject.newObject( "GET" ), post = FREObject.newObject( "POST" );
		// The arguments are path, parameter keys, parameter values (paired by position), HTTP
		// method and the callback name that comes back in the event.
		call( context, "graphRequest", FREObject.newObject( "me" ), strings(), strings(), get, FREObject.newObject( "onMe" ) );
		nextEvent();
		call( context, "graphRequest", FREObject.newObject( "me/feed" ), strings( "message" ), strings( "Hello from AIR" ), post, FREObject.newObject( "onPost" ) );
		nextEvent();
		call( context, "graphRequest", FREObject.newObject( "me/feed" ), strings(), strings(), get, FREObject.newObject( "onFeed" ) );
		nextEvent();
		// GraphServer answers an unknown node with error 803, so this event is an error event
		// rather than a completed one.
		call( context, "graphRequest", FREObject.newObject( "no-such-node" ), strings(), strings(), get, FREObject.newObject( "onMissing" ) );
		nextEvent();
		call( context, "graphRequestWithImage", FREObject.newObject( "me/photos" ), strings( "caption" ), strings( "A red square" ), redSquare(), post, FREObject.newObject( "onPhoto" ) );
		// The event's level is JSON whose "data" field is itself a JSON string, so it is parsed
		// twice to reach the new photo's id.
		String photoId = new JSONObject( new JSONObject( nextEvent()[1] ).getString( "data" ) ).getString( "id" );
		System.out.println( "  the stand-in holds photo " + photoId + " with a PNG of " + graph.file( photoId, "picture" ).length + " bytes" );

		// Keys and values pair by position; "friends" holds comma-separated user ids, the string
		// flags are parsed as booleans, and the last argument is the image to upload.
		call( context, "openGraphStoryWithAPI",
				strings( "namespace", "object", "action", "title", "link", "description", "userMessage", "friends", "placeId", "isUserGeneratedImageStr", "explicitlySharedStr" ),
				strings( "cookbook", "dish", "cook", "Soup", "https://example.com/soup", "A hot soup", "Dinner is ready", "100002,100003", "200001", "true", "true" ),
				FREObject.newObject( "onStory" ), redSquare() );
		String postId = new JSONObject( new JSONObject( nextEvent()[1] ).getString( "data" ) ).getString( "postId" );
		System.out.println( "  the stand-in holds action " + graph.object( postId ) );
		System.out.println( "  the stand-in holds objects " + graph.edge( "100001", "objects/cookbook:dish" ) );

		call( context, "appActivate", FREObject.newObject( APP_ID ), FREObject.newObject( "client-token" ) );
		call( context, "publishInstall", FREObject.newObject( "515151" ) );
		// The install calls dispatch no event here, so the loop waits on the server's activities
		// edges for both ids until each holds a post.
		idleUntil( () -> graph.edge( APP_ID, "activities" ).size() > 0 && graph.edge( "515151", "activities" ).size() > 0 );
		System.out.println( "  the stand-in holds activities " + graph.edge( APP_ID, "activities" ) + " " + graph.edge( "515151", "activities" ) );
		// "manual" is matched without regard to case and selects
		// AppEventsLogger.FlushBehavior.EXPLICIT_ONLY, which the next line prints.
		call( context, "setAppEventsFlushBehaviour", FREObject.newObject( "manual" ) );
		System.out.println( "  flush behaviour is now " + AppEventsLogger.getFlushBehavior() );
		graph.stop();
	}
}
