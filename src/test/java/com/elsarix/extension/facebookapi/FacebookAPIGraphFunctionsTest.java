/*
 * Runs the Graph-facing functions against GraphServer after setUp has cached the test user's token
 * and called initialise, so every test starts with an open session and its opening event.
 * completed checks an event's type and callback and unpacks the data that is nested as a JSON
 * string. The tests read and post to the feed, trace an 803 error back to its callback, upload a
 * PNG, and check that an Open Graph story stores its object, staged image and action. They also
 * check that the install calls post to each app id's activities edge, and that calls missing
 * arguments return null.
 */
package com.elsarix.extension.facebookapi;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.facebook.Session;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.elsarix.extension.facebookapi.example.FacebookAPIExample.*;
import static org.junit.Assert.*;

import stubs.GraphServer;

/**
 * The functions that reach the Graph API, against the stand-in, after initialise has reopened the
 * session from a cached token.
 */
@RunWith( RobolectricTestRunner.class )
public class FacebookAPIGraphFunctionsTest
{
	/**
	 * Immutable method names, reused by every call.
	 */
	private static final FREObject	GET		= FREObject.newObject( "GET" );
	private static final FREObject	POST	= FREObject.newObject( "POST" );

	private GraphServer		graph;
	private FREContext		context;
	/**
	 * The event that initialise dispatched in setUp, kept for the test that inspects it.
	 */
	private String[]		opened;

	@Before
	public void setUp() throws Exception
	{
		// The SDK keeps the first Application it sees for its token cache; Robolectric makes a new
		// one for each test, where a real app has one for its whole life.
		ReflectionHelpers.setStaticField( Session.class, "staticContext", null );
		graph = graphWithUser();
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		cacheToken( activity, TOKEN );
		context = start( activity );
		call( context, "initialise", FREObject.newObject( APP_ID ) );
		// Taking this event here keeps it out of the queue, so each test's first nextEvent belongs
		// to its own call.
		opened = nextEvent();
	}

	@After
	public void tearDown()
	{
		// The SDK's active session is static, so it is closed to keep it out of the next test.
		Session.getActiveSession().close();
		graph.stop();
	}

	/** The completed event's data, after checking its type and callback. */
	private static JSONObject completed( String[] event, String callback ) throws Exception
	{
		assertEquals( FacebookAPIEvent.GRAPH_REQUEST_COMPLETED, event[0] );
		JSONObject level = new JSONObject( event[1] );
		assertEquals( callback, level.getString( "callback" ) );
		// The data field is a JSON string, not a nested object, so it is parsed a second time.
		return new JSONObject( level.getString( "data" ) );
	}

	@Test
	public void initialiseReopensTheCachedSessionWithTheProfile() throws Exception
	{
		assertEquals( FacebookAPIEvent.SESSION_OPENED, opened[0] );
		JSONObject user = new JSONObject( new JSONObject( opened[1] ).getString( "data" ) );
		// Maps the server's profile fields to the event's names, for example name to userName and
		// first_name to firstName, with the cached token as accessToken.
		assertEquals( TOKEN, user.getString( "accessToken" ) );
		assertEquals( "100001", user.getString( "userId" ) );
		assertEquals( "Ada Lovelace", user.getString( "userName" ) );
		assertEquals( "Ada", user.getString( "firstName" ) );
		assertEquals( "Lovelace", user.getString( "lastName" ) );
		assertEquals( "ada@example.com", user.getString( "email" ) );
		assertTrue( call( context, "isSessionOpen" ).getAsBool() );
		assertEquals( TOKEN, call( context, "getAccessToken" ).getAsString() );
	}

	@Test
	public void graphRequestReadsAndPosts() throws Exception
	{
		call( context, "graphRequest", FREObject.newObject( "me" ), strings(), strings(), GET, FREObject.newObject( "onMe" ) );
		assertEquals( "Ada Lovelace", completed( nextEvent(), "onMe" ).getString( "name" ) );

		call( context, "graphRequest", FREObject.newObject( "me/feed" ), strings( "message" ), strings( "Hello" ), POST, FREObject.newObject( "onPost" ) );
		// A POST to an edge answers with the new object's id, which the feed read below must
		// return.
		String id = completed( nextEvent(), "onPost" ).getString( "id" );

		call( context, "graphRequest", FREObject.newObject( "me/feed" ), strings(), strings(), GET, FREObject.newObject( "onFeed" ) );
		// The feed holds only this post, so it is at index 0 of data, which GraphServer lists
		// oldest first.
		JSONObject post = completed( nextEvent(), "onFeed" ).getJSONArray( "data" ).getJSONObject( 0 );
		assertEquals( id, post.getString( "id" ) );
		assertEquals( "Hello", post.getString( "message" ) );
	}

	@Test
	public void graphRequestReportsTheServersErrorToItsCallback() throws Exception
	{
		call( context, "graphRequest", FREObject.newObject( "no-such-node" ), strings(), strings(), GET, FREObject.newObject( "onMissing" ) );
		String[] event = nextEvent();
		assertEquals( FacebookAPIEvent.GRAPH_REQUEST_ERROR, event[0] );
		JSONObject level = new JSONObject( event[1] );
		assertEquals( "onMissing", level.getString( "callback" ) );
		// The error string holds JSON whose body.error.code is the server's 803 for a node that
		// does not exist.
		assertEquals( 803, new JSONObject( level.getString( "error" ) ).getJSONObject( "body" ).getJSONObject( "error" ).getInt( "code" ) );
	}

	@Test
	public void graphRequestWithImageUploadsAPng() throws Exception
	{
		call( context, "graphRequestWithImage", FREObject.newObject( "me/photos" ), strings( "caption" ), strings( "Red" ), redSquare(), POST, FREObject.newObject( "onPhoto" ) );
		String id = completed( nextEvent(), "onPhoto" ).getString( "id" );
		assertEquals( "Red", graph.object( id ).getString( "caption" ) );
		byte[] png = graph.file( id, "picture" );
		// Bytes 1 to 3 of a PNG file are the ASCII letters "PNG", so this confirms the bitmap was
		// encoded as PNG.
		assertEquals( "PNG", new String( png, 1, 3, "US-ASCII" ) );
	}

	@Test
	public void openGraphStoryPostsTheObjectAndTheActionInOneBatch() throws Exception
	{
		FREObject keys = strings( "namespace", "object", "action", "title", "userMessage", "friends", "placeId", "isUserGeneratedImageStr", "explicitlySharedStr" );
		// The friends list "100002,100003" becomes tags on the action, read back below as tags[0]
		// and tags[1]; placeId becomes place.
		call( context, "openGraphStoryWithAPI", keys, strings( "cookbook", "dish", "cook", "Soup", "Ready", "100002,100003", "200001", "true", "false" ),
				FREObject.newObject( "onStory" ), redSquare() );
		JSONObject action = graph.object( completed( nextEvent(), "onStory" ).getString( "postId" ) );
		assertEquals( "Ready", action.getString( "message" ) );
		assertEquals( "100003", action.getString( "tags[1]" ) );
		assertEquals( "200001", action.getString( "place" ) );

		List<JSONObject> objects = graph.edge( "100001", "objects/cookbook:dish" );
		// The action's dish field holds the id of the object posted in the same batch, so the
		// reference between batch entries was resolved.
		assertEquals( objects.get( 0 ).getString( "id" ), action.getString( "dish" ) );
		JSONObject object = new JSONObject( objects.get( 0 ).getString( "object" ) );
		assertEquals( "Soup", object.getString( "title" ) );
		// The bitmap was first uploaded to staging_resources, and the object's image URL must be
		// the staging URI that upload returned.
		String staged = graph.edge( "100001", "staging_resources" ).get( 0 ).getString( "id" );
		assertEquals( "fbstaging://graph.facebook.com/staging_resources/" + staged, object.getJSONArray( "image" ).getJSONObject( 0 ).getString( "url" ) );

		// No bitmap argument and isUserGeneratedImageStr is false, so the object's image comes
		// from imageUrl instead of an upload.
		call( context, "openGraphStoryWithAPI", strings( "namespace", "object", "action", "title", "imageUrl", "isUserGeneratedImageStr", "explicitlySharedStr" ),
				strings( "cookbook", "dish", "cook", "Stew", "https://example.com/stew.png", "false", "false" ), FREObject.newObject( "onLinked" ) );
		completed( nextEvent(), "onLinked" );
		// Index 1, because the first story in this test already posted one object to this edge.
		object = new JSONObject( graph.edge( "100001", "objects/cookbook:dish" ).get( 1 ).getString( "object" ) );
		assertEquals( "https://example.com/stew.png", object.getJSONArray( "image" ).getJSONObject( 0 ).getString( "url" ) );

		// Asking for a user-generated image without passing a bitmap makes the call return null.
		assertNull( call( context, "openGraphStoryWithAPI", strings( "namespace", "isUserGeneratedImageStr" ), strings( "cookbook", "true" ), FREObject.newObject( "onStory" ) ) );
	}

	@Test
	public void appActivateAndPublishInstallSendTheInstall() throws Exception
	{
		// Each call posts a MOBILE_APP_INSTALL activity for its app id; the id given to
		// appActivate is checked separately from the one given to publishInstall.
		assertTrue( call( context, "appActivate", FREObject.newObject( "700001" ), FREObject.newObject( "client-token" ) ).getAsBool() );
		assertTrue( call( context, "publishInstall", FREObject.newObject( "700002" ) ).getAsBool() );
		// The posts arrive through the SDK without a status event, so the test waits until both
		// activities edges are non-empty.
		idleUntil( () -> graph.edge( "700001", "activities" ).size() > 0 && graph.edge( "700002", "activities" ).size() > 0 );
		assertEquals( "MOBILE_APP_INSTALL", graph.edge( "700001", "activities" ).get( 0 ).getString( "event" ) );
		assertEquals( "MOBILE_APP_INSTALL", graph.edge( "700002", "activities" ).get( 0 ).getString( "event" ) );

		// appActivate without its client token, and publishInstall with no app id, both return
		// null.
		assertNull( call( context, "appActivate", FREObject.newObject( "700001" ) ) );
		assertNull( call( context, "publishInstall" ) );
	}
}
