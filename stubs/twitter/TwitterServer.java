package twitter;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

/**
 * A small working stand-in of the part of Twitter's API that the plug-in calls, since the real one
 * can't be reached here: one registered app, one signed-in user who approves every login, and the
 * statuses they post, kept in memory. It listens on 127.0.0.1 as the JVM's HTTPS proxy, so the
 * plug-in's fixed https://api.twitter.com addresses reach it unchanged, and it checks the OAuth 1.0a
 * HMAC-SHA1 signature of every request but the authorize page.
 */
public class TwitterServer extends Dispatcher
{
	private static final String API = "https://api.twitter.com";
	private static final Pattern AUTHORIZATION_PARAMETER = Pattern.compile( "(\\w+)=\"([^\"]*)\"" );
	private static final Pattern PART_NAME = Pattern.compile( "\\bname=\"([^\"]*)\"" );

	private final String consumerKey;
	private final String consumerSecret;
	private final String userName;
	// token -> its secret, for request and access tokens alike
	private final Map<String, String> secrets = new HashMap<>();
	// request token -> the callback that its app asked for
	private final Map<String, String> callbacks = new HashMap<>();
	// request token -> the verifier issued when the user approved it
	private final Map<String, String> verifiers = new HashMap<>();
	private final Set<String> accessTokens = new HashSet<>();
	// the posted statuses as JSON, newest first
	private final LinkedList<String> statuses = new LinkedList<>();


	private TwitterServer( String consumerKey, String consumerSecret, String userName )
	{
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.userName = userName;
	}


	/**
	 * Starts the server and points the JVM's HTTPS proxy at it. Closing what it returns stops it.
	 */
	public static Closeable start( String consumerKey, String consumerSecret, String userName ) throws IOException
	{
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName( "api.twitter.com" ).build();
		HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate( certificate ).addTrustedCertificate( certificate.certificate() ).build();
		MockWebServer server = new MockWebServer();
		server.useHttps( certificates.sslSocketFactory(), true );
		server.setDispatcher( new TwitterServer( consumerKey, consumerSecret, userName ) );
		server.start( InetAddress.getByName( "127.0.0.1" ), 0 );
		System.setProperty( "https.proxyHost", "127.0.0.1" );
		System.setProperty( "https.proxyPort", String.valueOf( server.getPort() ) );
		HttpsURLConnection.setDefaultSSLSocketFactory( certificates.sslSocketFactory() );
		return server;
	}


	@Override
	public MockResponse peek()
	{
		return new MockResponse().setSocketPolicy( SocketPolicy.UPGRADE_TO_SSL_AT_END );
	}


	@Override
	public synchronized MockResponse dispatch( RecordedRequest request )
	{
		if( "CONNECT".equals( request.getMethod() ) )
			return peek();

		HttpUrl url = HttpUrl.get( API + request.getPath() );
		String path = url.encodedPath();
		if( path.equals( "/oauth/authorize" ) )
			return authorize( url.queryParameter( "oauth_token" ) );

		Map<String, String> oauth = new HashMap<>();
		String authorization = request.getHeader( "Authorization" );
		for( Matcher m = AUTHORIZATION_PARAMETER.matcher( authorization == null ? "" : authorization ); m.find(); )
			oauth.put( m.group( 1 ), URLDecoder.decode( m.group( 2 ), StandardCharsets.UTF_8 ) );
		String token = oauth.get( "oauth_token" );
		// Twitter also rejects stale timestamps. Here only the key, the token and the signature
		// are checked.
		if( !consumerKey.equals( oauth.get( "oauth_consumer_key" ) ) || (token != null && !secrets.containsKey( token ))
				|| !signature( request.getMethod(), url, oauth, token ).equals( oauth.get( "oauth_signature" ) ) )
			return error( 401, "could not authenticate the request" );

		if( path.equals( "/oauth/request_token" ) )
			return requestToken( oauth.get( "oauth_callback" ) );
		if( path.equals( "/oauth/access_token" ) )
			return accessToken( token, oauth.get( "oauth_verifier" ) );
		if( !accessTokens.contains( token ) )
			return error( 401, "an access token is needed" );

		switch( request.getMethod() + " " + path )
		{
			case "GET /1.1/account/verify_credentials.json":
				// Twitter returns a whole user object here; this returns only the name.
				return json( 200, "{\"name\":" + JSONObject.quote( userName ) + "}" );
			case "POST /1.1/statuses/update.json":
				// Twitter also reads parameters from a form-encoded body; only the URL query is
				// read here.
				return post( url.queryParameter( "status" ), null );
			case "POST /1.1/statuses/update_with_media.json":
				return postWithMedia( request );
			case "GET /1.1/statuses/home_timeline.json":
				String count = url.queryParameter( "count" );
				// Without count, Twitter returns at most 20 statuses; here every stored status
				// comes back.
				int n = count == null ? statuses.size() : Math.min( Integer.parseInt( count ), statuses.size() );
				return json( 200, "[" + String.join( ",", statuses.subList( 0, n ) ) + "]" );
			default:
				return error( 404, "no such resource" );
		}
	}


	// RFC 5849, section 3.4: HMAC-SHA1 over the method, the base URL and the sorted parameters
	private String signature( String method, HttpUrl url, Map<String, String> oauth, String token )
	{
		List<String[]> parameters = new ArrayList<>();
		for( String name : url.queryParameterNames() )
			for( String value : url.queryParameterValues( name ) )
				parameters.add( new String[] { encode( name ), encode( value ) } );
		for( Map.Entry<String, String> p : oauth.entrySet() )
			if( p.getKey().startsWith( "oauth_" ) && !p.getKey().equals( "oauth_signature" ) )
				parameters.add( new String[] { encode( p.getKey() ), encode( p.getValue() ) } );
		parameters.sort( Comparator.comparing( (String[] p) -> p[0] ).thenComparing( p -> p[1] ) );

		StringBuilder normalized = new StringBuilder();
		for( String[] p : parameters )
			normalized.append( normalized.length() == 0 ? "" : "&" ).append( p[0] ).append( '=' ).append( p[1] );
		String base = method + "&" + encode( API + url.encodedPath() ) + "&" + encode( normalized.toString() );
		String key = encode( consumerSecret ) + "&" + encode( token == null ? "" : secrets.get( token ) );
		try
		{
			Mac mac = Mac.getInstance( "HmacSHA1" );
			mac.init( new SecretKeySpec( key.getBytes( StandardCharsets.UTF_8 ), "HmacSHA1" ) );
			return Base64.getEncoder().encodeToString( mac.doFinal( base.getBytes( StandardCharsets.UTF_8 ) ) );
		}
		catch( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}


	private static String encode( String s )
	{
		return URLEncoder.encode( s, StandardCharsets.UTF_8 ).replace( "+", "%20" ).replace( "*", "%2A" ).replace( "%7E", "~" );
	}


	private MockResponse requestToken( String callback )
	{
		String token = newToken();
		callbacks.put( token, callback );
		return form( token );
	}


	// the signed-in user approves at once and goes back to the app's callback
	private MockResponse authorize( String requestToken )
	{
		String callback = callbacks.get( requestToken );
		if( callback == null )
			return error( 400, "unknown request token" );

		String verifier = UUID.randomUUID().toString();
		verifiers.put( requestToken, verifier );
		return new MockResponse().setResponseCode( 302 ).setHeader( "Location", callback + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier );
	}


	private MockResponse accessToken( String requestToken, String verifier )
	{
		if( verifier == null || !verifier.equals( verifiers.get( requestToken ) ) )
			return error( 401, "invalid verifier" );

		callbacks.remove( requestToken );
		verifiers.remove( requestToken );
		secrets.remove( requestToken );
		String token = newToken();
		accessTokens.add( token );
		// Twitter's access-token reply also carries user_id and screen_name; this one repeats
		// oauth_callback_confirmed instead.
		return form( token );
	}


	private String newToken()
	{
		String token = UUID.randomUUID().toString();
		secrets.put( token, UUID.randomUUID().toString() );
		return token;
	}


	private MockResponse form( String token )
	{
		return new MockResponse().setHeader( "Content-Type", "application/x-www-form-urlencoded" )
				.setBody( "oauth_token=" + token + "&oauth_token_secret=" + secrets.get( token ) + "&oauth_callback_confirmed=true" );
	}


	private MockResponse postWithMedia( RecordedRequest request )
	{
		String status = null;
		Integer mediaSize = null;
		try
		{
			MultipartReader reader = new MultipartReader( request.getBody(), MediaType.get( request.getHeader( "Content-Type" ) ).parameter( "boundary" ) );
			for( MultipartReader.Part part; (part = reader.nextPart()) != null; )
			{
				Matcher name = PART_NAME.matcher( part.headers().get( "Content-Disposition" ) );
				name.find();
				if( name.group( 1 ).equals( "status" ) )
					status = part.body().readUtf8();
				else if( name.group( 1 ).equals( "media[]" ) )
					mediaSize = part.body().readByteArray().length;
			}
		}
		catch( IOException e )
		{
			return error( 400, e.getMessage() );
		}
		return mediaSize == null ? error( 400, "media is needed" ) : post( status, mediaSize );
	}


	private MockResponse post( String status, Integer mediaSize )
	{
		// Twitter also rejects a duplicate or over-length status; only a missing one is refused
		// here.
		if( status == null )
			return error( 400, "a status is needed" );

		// Ids count up from 1 here, unlike Twitter's ids, and media_size is a field Twitter
		// doesn't return.
		String json = "{\"id\":" + (statuses.size() + 1) + ",\"text\":" + JSONObject.quote( status ) + ",\"user\":{\"name\":" + JSONObject.quote( userName ) + "}"
				+ (mediaSize == null ? "" : ",\"media_size\":" + mediaSize) + "}";
		statuses.addFirst( json );
		return json( 200, json );
	}


	private static MockResponse error( int code, String message )
	{
		// Twitter reports errors as an "errors" array of code and message objects; this sends a
		// single error string.
		return json( code, "{\"error\":" + JSONObject.quote( message ) + "}" );
	}


	private static MockResponse json( int code, String body )
	{
		return new MockResponse().setResponseCode( code ).setHeader( "Content-Type", "application/json" ).setBody( body );
	}
}
