package stubs;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the Android host's stand-in: Robolectric runs the JDK's HttpURLConnection, which, unlike
 * Android's, refuses every GET once chunked streaming is set, as the SDK's createConnection does.
 * This shadow opens the connection the same way without the chunked mode.
 */
@Implements( value = Request.class, isInAndroidSdk = false )
public class ShadowRequest
{
	@Implementation
	protected static HttpURLConnection createConnection( URL url ) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty( "Accept-Language", Locale.getDefault().toString() );
		// No User-Agent header is set here, unlike the SDK's createConnection, which sends one.
		return connection;
	}
}
