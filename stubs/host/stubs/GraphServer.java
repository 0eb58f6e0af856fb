/*
 * Keeps users, objects, edges and uploads in memory behind an HTTPS server. Each request's query,
 * form or multipart body is parsed into parameters; a path-less request with a batch parameter
 * runs each batch entry through handle, and any other request goes to handle directly. handle
 * resolves "me" through the access token, stores each POST to node/edge as a new numbered object,
 * and answers a GET with the node's fields or an edge's list.
 */
package stubs;

import com.facebook.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for Facebook's Graph API server, which can't be reached here: a small HTTPS server on
 * 127.0.0.1 that keeps users, objects, edges and uploaded files in memory and answers single
 * requests and batches from them. {@link #start()} points the SDK at it.
 */
public class GraphServer
{
	private static final char[]		PASSWORD	= "graph-stand-in".toCharArray();
	private static final Pattern	VERSION		= Pattern.compile( "^/?(v\\d+\\.\\d+/)?" );
	private static final Pattern	RESULT		= Pattern.compile( "\\{result=(\\w+):\\$\\.(\\w+)\\}" );
	private static final Pattern	PART_NAME	= Pattern.compile( "name=\"([^\"]*)\"" );

	private final Map<String, String>				_users		= new HashMap<>();
	private final Map<String, JSONObject>			_objects	= new HashMap<>();
	private final Map<String, List<String>>			_edges		= new HashMap<>();
	private final Map<String, Map<String, byte[]>>	_files		= new HashMap<>();
	private int										_nextId		= 1000;
	private HttpsServer								_server;

	/**
	 * Starts the server with a new self-signed key for graph.localhost, and points the SDK's
	 * domain and the JVM's HTTPS connections at it.
	 */
	public static GraphServer start() throws Exception
	{
		File keystore = File.createTempFile( "graph", ".p12" );
		keystore.delete();
		Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair",
				"-alias", "graph", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=graph.localhost",
				"-ext", "SAN=dns:graph.localhost", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
				"-storepass", new String( PASSWORD ) ).redirectErrorStream( true ).start();
		String output = new String( keytool.getInputStream().readAllBytes(), UTF_8 );
		if (keytool.waitFor() != 0)
		{
			throw new IOException( "keytool failed: " + output );
		}
		KeyStore keys = KeyStore.getInstance( "PKCS12" );
		try (InputStream in = new FileInputStream( keystore ))
		{
			keys.load( in, PASSWORD );
		}
		keystore.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		keyManagers.init( keys, PASSWORD );
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		trustManagers.init( keys );
		SSLContext ssl = SSLContext.getInstance( "TLS" );
		ssl.init( keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null );

		GraphServer graph = new GraphServer();
		graph._server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		graph._server.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
		graph._server.createContext( "/", graph::exchange );
		graph._server.start();
		HttpsURLConnection.setDefaultSSLSocketFactory( ssl.getSocketFactory() );
		Settings.setFacebookDomain( "localhost:" + graph._server.getAddress().getPort() );
		return graph;
	}

	public void stop()
	{
		_server.stop( 0 );
	}

	/** Registers a user, as a login would have, under its access token. */
	public synchronized void addUser( String accessToken, JSONObject profile ) throws JSONException
	{
		_users.put( accessToken, profile.getString( "id" ) );
		_objects.put( profile.getString( "id" ), profile );
	}

	public synchronized JSONObject object( String id )
	{
		return _objects.get( id );
	}

	/** The objects posted to node/edge, oldest first. */
	public synchronized List<JSONObject> edge( String node, String edge )
	{
		List<JSONObject> posted = new ArrayList<>();
		for (String id : _edges.getOrDefault( node + "/" + edge, new ArrayList<>() ))
		{
			posted.add( _objects.get( id ) );
		}
		return posted;
	}

	public synchronized byte[] file( String id, String name )
	{
		return _files.get( id ).get( name );
	}

	private void exchange( HttpExchange http ) throws IOException
	{
		byte[] body = http.getRequestBody().readAllBytes();
		if (body.length > 0 && "gzip".equals( http.getRequestHeaders().getFirst( "Content-Encoding" ) ))
		{
			body = new GZIPInputStream( new ByteArrayInputStream( body ) ).readAllBytes();
		}
		Map<String, String> params = new HashMap<>();
		Map<String, byte[]> uploads = new HashMap<>();
		parseQuery( http.getRequestURI().getRawQuery(), params );
		String type = http.getRequestHeaders().getFirst( "Content-Type" );
		if (type != null && type.startsWith( "multipart/form-data" ))
		{
			parseMultipart( body, type.substring( type.indexOf( "boundary=" ) + 9 ), params, uploads );
		}
		else
		{
			parseQuery( new String( body, UTF_8 ), params );
		}
		String path = VERSION.matcher( http.getRequestURI().getPath() ).replaceFirst( "" );
		String answer;
		int status = 200;
		try
		{
			if (path.isEmpty() && params.containsKey( "batch" ))
			{
				answer = batch( new JSONArray( params.get( "batch" ) ), uploads ).toString();
			}
			else
			{
				JSONObject result = handle( http.getRequestMethod(), path, params, uploads );
				status = result.has( "error" ) ? 400 : 200;
				answer = result.toString();
			}
		}
		catch (JSONException e)
		{
			status = 400;
			answer = "{\"error\":{\"message\":\"(#100) " + e.getMessage() + "\",\"type\":\"GraphMethodException\",\"code\":100}}";
		}
		byte[] out = answer.getBytes( UTF_8 );
		http.getResponseHeaders().set( "Content-Type", "text/javascript; charset=UTF-8" );
		http.sendResponseHeaders( status, out.length );
		try (OutputStream response = http.getResponseBody())
		{
			response.write( out );
		}
	}

	/**
	 * Runs each entry as a single request, in order, after replacing {result=NAME:$.FIELD} with
	 * that field of the named entry's result; a named entry that asked to omit its response on
	 * success answers null.
	 */
	private JSONArray batch( JSONArray entries, Map<String, byte[]> uploads ) throws JSONException
	{
		JSONArray answers = new JSONArray();
		Map<String, JSONObject> named = new HashMap<>();
		for (int i = 0; i < entries.length(); i++)
		{
			JSONObject entry = entries.getJSONObject( i );
			String[] url = entry.getString( "relative_url" ).split( "\\?", 2 );
			Map<String, String> params = new HashMap<>();
			parseQuery( url.length > 1 ? url[1] : null, params );
			parseQuery( entry.optString( "body", null ), params );
			for (Map.Entry<String, String> param : params.entrySet())
			{
				param.setValue( resolve( param.getValue(), named ) );
			}
			Map<String, byte[]> attached = new HashMap<>();
			for (String file : entry.optString( "attached_files" ).split( "," ))
			{
				if (uploads.containsKey( file ))
				{
					attached.put( file, uploads.get( file ) );
				}
			}
			JSONObject result = handle( entry.getString( "method" ), VERSION.matcher( url[0] ).replaceFirst( "" ), params, attached );
			String name = entry.optString( "name", null );
			if (name != null)
			{
				named.put( name, result );
			}
			boolean failed = result.has( "error" );
			if (name != null && entry.optBoolean( "omit_response_on_success" ) && !failed)
			{
				answers.put( JSONObject.NULL );
			}
			else
			{
				// Batch answers carry only code and body, while the Graph API's batch answers also
				// list headers.
				answers.put( new JSONObject().put( "code", failed ? 400 : 200 ).put( "body", result.toString() ) );
			}
		}
		return answers;
	}

	private synchronized JSONObject handle( String method, String path, Map<String, String> params, Map<String, byte[]> uploads ) throws JSONException
	{
		String token = params.remove( "access_token" );
		String user = _users.get( token );
		// A request with no token is not refused here: "me" then resolves to no user and ends in
		// error 803, where the Graph API gives an access-token error.
		if (token != null && user == null)
		{
			return error( 190, "Invalid OAuth access token." );
		}
		params.remove( "format" );
		params.remove( "sdk" );
		String[] parts = path.split( "/", 2 );
		String node = "me".equals( parts[0] ) ? user : parts[0];
		// Any edge name is accepted and stored, unlike the Graph API, which rejects edges that do
		// not exist.
		if ("POST".equals( method ) && parts.length == 2 && node != null)
		{
			String id = String.valueOf( _nextId++ );
			_objects.put( id, new JSONObject( params ).put( "id", id ) );
			_files.put( id, uploads );
			_edges.computeIfAbsent( node + "/" + parts[1], key -> new ArrayList<>() ).add( id );
			if (parts[1].equals( "staging_resources" ) && !uploads.isEmpty())
			{
				return new JSONObject().put( "uri", "fbstaging://graph.facebook.com/staging_resources/" + id );
			}
			return new JSONObject().put( "id", id );
		}
		if ("GET".equals( method ) && _objects.containsKey( node ))
		{
			if (parts.length == 2)
			{
				// An edge read returns all its objects in one data array, without the paging that
				// the Graph API adds.
				return new JSONObject().put( "data", new JSONArray( edge( node, parts[1] ) ) );
			}
			JSONObject object = _objects.get( node );
			// Like the Graph API, a node without a field list answers its id and name only.
			return new JSONObject( object, ( "id," + params.getOrDefault( "fields", "name" ) ).split( "," ) );
		}
		return error( 803, "(#803) Some of the aliases you requested do not exist: " + path );
	}

	private static JSONObject error( int code, String message ) throws JSONException
	{
		return new JSONObject().put( "error", new JSONObject().put( "message", message ).put( "type", "OAuthException" ).put( "code", code ) );
	}

	private static String resolve( String value, Map<String, JSONObject> named )
	{
		Matcher expression = RESULT.matcher( value );
		StringBuffer resolved = new StringBuffer();
		while (expression.find())
		{
			JSONObject result = named.get( expression.group( 1 ) );
			String field = result == null ? "" : result.optString( expression.group( 2 ) );
			expression.appendReplacement( resolved, Matcher.quoteReplacement( field ) );
		}
		expression.appendTail( resolved );
		return resolved.toString();
	}

	private static void parseQuery( String query, Map<String, String> params )
	{
		if (query == null || query.isEmpty())
		{
			return;
		}
		for (String pair : query.split( "&" ))
		{
			String[] keyValue = pair.split( "=", 2 );
			params.put( URLDecoder.decode( keyValue[0], UTF_8 ), keyValue.length > 1 ? URLDecoder.decode( keyValue[1], UTF_8 ) : "" );
		}
	}

	/** Fields go to params and parts with a file name to uploads, both under the part's name. */
	private static void parseMultipart( byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> uploads )
	{
		for (String part : new String( body, ISO_8859_1 ).split( Pattern.quote( "--" + boundary ) ))
		{
			int headersEnd = part.indexOf( "\r\n\r\n" );
			Matcher name = PART_NAME.matcher( part.substring( 0, Math.max( headersEnd, 0 ) ) );
			if (headersEnd < 0 || !name.find())
			{
				continue;
			}
			byte[] content = part.substring( headersEnd + 4, part.length() - 2 ).getBytes( ISO_8859_1 );
			if (part.substring( 0, headersEnd ).contains( "filename=" ))
			{
				uploads.put( name.group( 1 ), content );
			}
			else
			{
				params.put( name.group( 1 ), new String( content, UTF_8 ) );
			}
		}
	}
}
