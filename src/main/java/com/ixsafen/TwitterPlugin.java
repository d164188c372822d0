/*
 * Runs a request-token and verifier OAuth login against the Twitter API through Scribe, then
 * issues signed API calls. Each outcome is reported back through UnitySendMessage as a message
 * name plus a string. init builds the OAuthService on a worker thread and restores any saved
 * access token from TwitterSession. showLoginDialog fetches a request token and sends the user to
 * the authorization URL in an embedded dialog or an external browser. The verifier on the callback
 * URL, from the dialog or from onNewIntent, goes to continueLoginWithVerifier, which exchanges it,
 * checks it with verify_credentials and persists it; several worker threads share _service and
 * _accessToken.
 */
package com.ixsafen;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class TwitterPlugin extends TwitterPluginBase
{
	/**
	 * Scheme that callback URLs start with. init replaces it with the caller's scheme or the
	 * stored one, and it is used both to build the OAuth callback "<scheme>://connect" and to
	 * recognise incoming deep links.
	 */
	public static String callbackUrlPrefix = "twitterplugin";
    /**
     * Base for performRequestInternal and performMultipartRequestInternal; endpoints are appended
     * directly after it.
     */
    private final static String apiUrlPrefix = "https://api.twitter.com";
    private final static String apiUploadUrlPrefix = "https://api.twitter.com";
 
 
    /**
     * Null until init's worker thread finishes; the login and request paths dereference it.
     */
    private OAuthService _service;
    /**
     * Set by showLoginDialog's worker thread and consumed when the verifier is exchanged, so the
     * verifier has to come from that same login attempt.
     */
    private Token _requestToken;
    /**
     * Non-null means logged in. It is loaded from TwitterSession at init, replaced after a
     * successful exchange and cleared by logout.
     */
    private Token _accessToken;
    private TwitterSession _session;
    
    
	public static void onNewIntent( Intent intent )
	{
		Uri targetUri = intent.getData();
		if( targetUri != null )
		{
			String url = targetUri.toString();
			if( !url.startsWith( callbackUrlPrefix ) )
			{
				Log.i( "Prime31", "deep link not for TwitterPlugin. bailing." );
				return;
			}
		
			Log.i( "Prime31", "incoming deep link being processed by TwitterPlugin: " + targetUri );
			Log.i( "Prime31", "login complete. Attempting to fetch the oauth_verifier or see if there is a canceled login." );
			try
			{
				// URL rejects unknown protocols, so the scheme text is swapped for http; replace
				// swaps every occurrence, not only the leading one.
				url = url.replace( callbackUrlPrefix, "http" );
				boolean foundVerifier = false;
				URL u = new URL( url );
				String q = u.getQuery();
				String oauthVerifier = null;
				
				// No query string means no parameters, which leads to the cancelled branch; the
				// loop stops at the first oauth_verifier.
				for( String param : q == null ? new String[0] : q.split( "&" ) )
				{
					String pair[] = param.split( "=" );
					String key = URLDecoder.decode( pair[0], "UTF-8" );
					if( key.equals( "oauth_verifier" ) )
					{
						oauthVerifier = URLDecoder.decode( pair[1], "UTF-8" );
						foundVerifier = true;
						Log.i( "Prime31", "found verifier" );
						break;
					}	
				}

				if( foundVerifier )
					instance().continueLoginWithVerifier( oauthVerifier );
				else
					instance().UnitySendMessage( "loginFailed", "cancelled" );
			}
			catch( MalformedURLException e )
			{
				e.printStackTrace();
				instance().UnitySendMessage( "loginFailed", "malformedURL: " + e.getMessage() );
			}
			catch( UnsupportedEncodingException e )
			{
				e.printStackTrace();
				instance().UnitySendMessage( "loginFailed", "couldn't decode URL: " + e.getMessage() );
			}
		}
	}
	
	
	/**
	 * Blocking setup, called from init's worker and, with all nulls, from
	 * continueLoginWithVerifier when _service was lost. A null key or secret means reuse the key,
	 * secret and scheme saved by an earlier init; otherwise the new values are saved. The stored
	 * access token is restored first so isLoggedIn holds across restarts.
	 */
	private void initBlockingThread( String consumerKey, String consumerSecret, String callbackUrlScheme )
	{
		// Set before the null check so a passed scheme takes effect; the fallback branch
		// overwrites it with the stored one.
		callbackUrlPrefix = callbackUrlScheme;
		
		Log.i( "Prime31", "initializing Twitter service" );
		_session = new TwitterSession( getActivity() );
		_accessToken = _session.getAccessToken();
		
		if( consumerKey == null || consumerSecret == null )
		{
			consumerKey = _session.getConsumerKey();
			consumerSecret = _session.getConsumerSecret();
			callbackUrlPrefix = _session.getCallbackUrlPrefix();
		}
		else
		{
			_session.storeAppDetails( consumerKey, consumerSecret, callbackUrlScheme );
		}
		
		// The callback is the scheme plus "://connect", which onNewIntent later matches by prefix.
		_service = new ServiceBuilder().provider( TwitterApi.SSL.class ).apiKey( consumerKey ).apiSecret( consumerSecret ).callback( callbackUrlPrefix + "://connect" ).build();
		
		Log.i( "Prime31", "initialized Twitter service." );
		// Signals that initialisation finished, sent as "twitterInitialized" under the loginFailed
		// message name.
		UnitySendMessage( "loginFailed", "twitterInitialized" );
	}
	
	
    /**
     * A logged-in user gets loginSucceeded with the saved name and no dialog. Otherwise a
     * TwitterDialog is built on the UI thread, and its listener parses the redirect URL the same
     * way onNewIntent does.
     */
    private void showLoginDialog( String url )
    {
    	if( isLoggedIn() )
    		UnitySendMessage( "loginSucceeded", _session.getUsername() );
    	else
    	{
    		runSafelyOnUiThread( new Runnable()
    		{
    			@Override
    			public void run()
    			{
		    		TwitterDialog.DialogListener listener = new TwitterDialog.DialogListener()
		    		{
		    			@Override
		    			public void onComplete( String value )
		    			{        			
		    				Log.i( "Prime31", "login complete. fetching oauth_verifier" );
		    				try
		    				{
		    					// Same scheme-to-http swap as onNewIntent so URL can parse the
		    					// redirect.
		    					value = value.replace( callbackUrlPrefix, "http" );
		    					boolean foundVerifier = false;
		    					URL url = new URL( value );
		    					String q = url.getQuery();
		    					String oauthVerifier = null;
		    					
		    					for( String param : q == null ? new String[0] : q.split( "&" ) )
		    					{
		    						String pair[] = param.split( "=" );
		    						String key = URLDecoder.decode( pair[0], "UTF-8" );
		    						if( key.equals( "oauth_verifier" ) )
		    						{
		    							oauthVerifier = URLDecoder.decode( pair[1], "UTF-8" );
		    							foundVerifier = true;
		    							Log.i( "Prime31", "found verifier" );
		    							break;
		    						}	
		    					}

		    					if( foundVerifier )
		    						continueLoginWithVerifier( oauthVerifier );
		    					else
		    						UnitySendMessage( "loginFailed", "cancelled" );
		    				}
		    				catch( MalformedURLException e )
		    				{
		    					e.printStackTrace();
		    					UnitySendMessage( "loginFailed", "malformedURL: " + e.getMessage() );
		    				}
		    				catch( UnsupportedEncodingException e )
		    				{
		    					e.printStackTrace();
		    					UnitySendMessage( "loginFailed", "couldn't decode URL: " + e.getMessage() );
		    				}
		    			}
		     
		    			@Override
		    			public void onError( String value )
		    			{
		    				UnitySendMessage( "loginFailed", value );
		    			}
		    		};
		     
					Log.i( "Prime31", "prepping login dialog with url: " + url );
		    		TwitterDialog dialog = new TwitterDialog( getActivity(), url, listener );
		    		// Backing out of the dialog reports "cancelled", like a redirect without a
		    		// verifier.
		    		dialog.setOnCancelListener( new DialogInterface.OnCancelListener(){
		    			public void onCancel( DialogInterface dialogInterface )
		    			{
		    				UnitySendMessage( "loginFailed", "cancelled" );
		    			}
		    		});
		    		
		    		dialog.show();
    			}
    		});
    	}
    }
    
    
    /**
     * Exchanges the verifier and verifies credentials on a new thread because both are blocking
     * network calls. Any exception before a response arrives ends in loginFailed with its message.
     * The token is persisted and loginSucceeded sent only once the JSON body yields "name".
     */
    private void continueLoginWithVerifier( final String oauthVerifier )
    {
    	new Thread( new Runnable()
    	{
			@Override
			public void run()
			{
				Log.i( "Prime31", "continuing login with verifier" );

				Response response = null;
				try
				{
					// if our Service is null try to reinit it
					if( _service == null )
					{
						Log.i( "Prime31", "null service found. this probably means we got jettisoned while in the background. doing blocking init on background thread now" );
						// With all nulls, the consumer key, secret and scheme are reloaded from
						// TwitterSession.
						initBlockingThread( null, null, null );
					}
					
					Verifier verifier = new Verifier( oauthVerifier );

					//save this token for later use
					Log.i( "Prime31", "Fetching access token" );
					// Uses the request token from the matching showLoginDialog call; the new token
					// lives only in memory until storeAccessToken below.
					_accessToken = _service.getAccessToken( _requestToken, verifier );				
					
					Log.i( "Prime31", "Got access token. preparing request to verify_credentials" );
					// Confirms the new token works and supplies the display name.
					OAuthRequest request = new OAuthRequest( Verb.GET, "https://api.twitter.com/1.1/account/verify_credentials.json" );
					_service.signRequest( _accessToken, request );
					response = request.send();
				}
				catch( IllegalArgumentException iae )
				{
					UnitySendMessage( "loginFailed", iae.getMessage() );
					return;
				}
				catch( Exception e )
				{
					UnitySendMessage( "loginFailed", e.getMessage() );
					return;
				}

				try
				{
					Log.i( "Prime31", "credentials verified. getting body" );			
					JSONObject obj = new JSONObject( response.getBody() );
					// "name" is the display name, which is stored and reported as the username.
					String username = obj.getString( "name" );
					
					_session.storeAccessToken( _accessToken, username );
					UnitySendMessage( "loginSucceeded", username );
				}
				catch( JSONException e )
				{
					UnitySendMessage( "loginFailed", e.getMessage() );
				}
			}
    	}).start();
    }

    
    private void performRequestInternal( String type, String endpoint, Bundle args )
    {
    	try
    	{
    		Verb method = (type.compareToIgnoreCase( "get" ) == 0) ? Verb.GET : Verb.POST;
			if( !endpoint.startsWith( "/" ) )
				endpoint = "/" + endpoint;

    		OAuthRequest request = new OAuthRequest( method, apiUrlPrefix + endpoint );
    		
    		if( args != null )
    		{
    			for( String key : args.keySet() )
    				request.addQuerystringParameter( key, args.getString( key ) );
    		}
    		
    		_service.signRequest( _accessToken, request );
    		Response response = request.send();
    		
    		if( response.isSuccessful() )
				UnitySendMessage( "requestSucceeded", response.getBody() );
			else
				throw new Exception( "Twitter returned status code: " + response.getCode() );
    	}
    	catch( Exception e )
    	{
    		String msg = e.getMessage();
    		// Exceptions without a message get a fixed text so the receiver never gets null.
    		UnitySendMessage( "requestFailed", msg != null ? msg : "Error performing request" );
    	}
    }
    
    
	/**
	 * Builds a multipart/form-data body by hand: one part named media[] holding the image bytes
	 * and one named status. Each part opens with "--boundary", and the body closes with
	 * "--boundary--". The endpoint is used as given, so callers pass it with its leading slash.
	 */
	private void performMultipartRequestInternal( String endpoint, Bundle args, byte[] imageData )
    {
		try
		{
			OAuthRequest request = new OAuthRequest( Verb.POST, apiUrlPrefix + endpoint );
			// Fixed boundary; multipart requires that it not appear inside the image bytes or
			// status text.
			String boundary = "---------------------------14737809831466499882746641449";
			request.addHeader( "Content-Type", "multipart/form-data; boundary=" + boundary );
			request.addHeader( "Connection" , "Keep-Alive" );
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write( ("--" + boundary + "\r\n").getBytes() );                                         
			out.write( "Content-Disposition: attachment; name=\"media[]\"; filename=\"screenshot.png\"\r\n".getBytes() );
			out.write( "Content-Type: application/octet-stream\r\n\r\n".getBytes() );
			out.write( imageData );
			out.write( "\r\n".getBytes() );
			
			out.write( ("--" + boundary + "\r\n").getBytes() );                                         
			out.write( "Content-Disposition: form-data; name=\"status\"\r\n\r\n".getBytes() );
			// Status text is encoded with the platform default charset, which is UTF-8 on Android.
			out.write( args.getString( "status" ).getBytes() );
			out.write( "\r\n".getBytes() );
			
			out.write( ("--" + boundary + "--\r\n").getBytes() );
			
			request.addPayload( out.toByteArray() );
    		_service.signRequest( _accessToken, request );
    		Response response = request.send();

    		Log.i( "Prime31", "Twitter response status code: " + response.getCode() );
    		if( response.isSuccessful() )
				UnitySendMessage( "requestSucceeded", response.getBody() );
			else
				throw new Exception( "Twitter returned status code: " + response.getCode() );
		}
		catch( Exception e )
		{
    		String msg = e.getMessage();
    		UnitySendMessage( "requestFailed", msg != null ? msg : "Error performing request" );
    	}
    }	
	
	
	
	
	/**
	 * Returns at once and sets up on a new thread, so a showLoginDialog call made before setup
	 * finishes finds _service null and returns.
	 */
	public void init( final String consumerKey, final String consumerSecret, final String callbackUrlScheme )
	{
		new Thread( new Runnable(){
			public void run()
			{
				initBlockingThread( consumerKey, consumerSecret, callbackUrlScheme );
			}
		}).start();
	}
	
	
	/**
	 * determines if the Twitter user has an OAuth access token
	 */
	public boolean isLoggedIn()
	{
		return _accessToken != null;
	}
    
	
	/**
	 * Fetches the request token on a new thread because it is a network call. Opening the browser
	 * or dialog is then posted to the UI thread. The browser path depends on onNewIntent receiving
	 * the callback, and a token failure reports loginFailed.
	 */
	public void showLoginDialog( final boolean useExternalBrowserForAuthentication )
	{
		// make sure we're inited
		if( _service == null )
		{
			Log.i( "Prime31", "service is null. We can't do anything until init is called" );
			return;			
		}
		
		if( useExternalBrowserForAuthentication )
		{
			Log.i( "Prime31", "you have requested for an external browser to be used for authentication so please ensure you have properly setup your intent-filter in your AndroidManifest" );
			// "twitterplugin" is callbackUrlPrefix's initial value, so a match means no custom
			// scheme was supplied.
			if( "twitterplugin".equals( callbackUrlPrefix ) )
				Log.w( "Prime31", "WARNING: you did not pass in a custom callbackUrlScheme to the init method. It is highly recommended to avoid conflicts that you use a custom callbackUrlScheme." );
		}
		
		Log.i( "Prime31", "spawning new thread to fetch reqeust token" );
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					_requestToken = _service.getRequestToken();
					Log.i( "Prime31", "received reqeust token" );
					
					final String authUrl = _service.getAuthorizationUrl( _requestToken );
					runSafelyOnUiThread( new Runnable(){
						public void run()
						{
							if( useExternalBrowserForAuthentication )
							{
								Log.i( "Prime31", "opening external brwoser for authentication" );
								getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( authUrl ) ) );
							}
							else
							{
								Log.i( "Prime31", "showing login dialog" );
								// Calls the String overload, which also returns loginSucceeded
								// directly if a token already exists.
								showLoginDialog( authUrl );
							}
						}
					});
				}
				catch( Exception e )
				{
					UnitySendMessage( "loginFailed", e.getMessage() );
					Log.i( "Prime31", "error getting token: " + e.getMessage() );
				}
			}
		}).start();
	}
	
	
	/**
	 * Clears the saved and in-memory tokens. Consumer key, secret and scheme stay stored, so a
	 * later init with nulls still works.
	 */
	public void logout()
	{
		_session.resetAccessToken();
		_accessToken = null;
		_requestToken = null;
	}
	
	
    /**
     * Runs the multipart update_with_media upload on a new thread; the result arrives as
     * requestSucceeded or requestFailed.
     */
    public void postUpdateWithImage( final String update, final byte[] image )
    {
    	new Thread( new Runnable()
    	{
			@Override
			public void run()
			{
				Log.i( "Prime31", "got image bytes with length: " + image.length );
				
				Bundle parameters = new Bundle();
				parameters.putString( "status", update );
				performMultipartRequestInternal( "/1.1/statuses/update_with_media.json", parameters, image );
			}
    	}).start();
    }
    
    
    /**
     * Flattens a JSON object into string parameters; Android's getString coerces values, so
     * {"count":5} becomes count="5". A null or empty jsonString sends no parameters, and malformed
     * JSON reports requestFailed without sending.
     */
    public void performRequest( final String type, final String path, final String jsonString )
    {
    	new Thread( new Runnable()
    	{
    		public void run()
    		{
    			try
    			{
    				Bundle bundle = null;
    				if( jsonString != null && jsonString.length() > 0 )
    				{
    					bundle = new Bundle();
		    			JSONObject json = new JSONObject( jsonString );
		    	        Iterator<String> iter = json.keys();
		    	        while( iter.hasNext() )
		    	        {
		    	        	String key = iter.next();
		    	        	bundle.putString( key, json.getString( key ) );
		    	        }
    				}
    				
    	        	performRequestInternal( type, path, bundle );
    			}
    			catch( JSONException e )
    			{
    				Log.i( "Prime31", "error decoding request data: " + e.getMessage() );
    				UnitySendMessage( "requestFailed", "error decoding request data: " + e.getMessage() );
    			}
    		}
    	}).start();
    }
    
}
