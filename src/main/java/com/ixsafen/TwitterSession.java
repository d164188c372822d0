/*
 * Persists the OAuth access token, the user's display name and the app's consumer key, secret and
 * callback scheme in a private SharedPreferences file, so login state survives restarts. One
 * Editor is created per instance, and each store method commits synchronously. App details and
 * username come back as "" when absent, while getAccessToken returns null unless both token parts
 * exist.
 */
package com.ixsafen;

import android.content.Context;
import android.content.SharedPreferences;

import org.scribe.model.Token;

public class TwitterSession {

	private SharedPreferences sharedPref;
	/**
	 * Reused for every write; each store method ends with commit so values are on disk before it
	 * returns.
	 */
	private SharedPreferences.Editor editor;

	private static final String TWEET_AUTH_KEY = "auth_key";
	private static final String TWEET_AUTH_SECRET_KEY = "auth_secret_key";
	private static final String TWEET_USER_NAME = "user_name";
	private static final String APP_CONSUMER_KEY = "app_consumer_key";
	private static final String APP_CONSUMER_SECRET = "app_consumer_secret";
	private static final String APP_CALLBACK_URL = "app_callback_url_prefix";
	private static final String SHARED = "Twitter_Preferences";

	public TwitterSession( Context context )
	{
		sharedPref = context.getSharedPreferences( SHARED, Context.MODE_PRIVATE );
		editor = sharedPref.edit();
	}

	/**
	 * Sets details of the user after successful login.
	 */
	public void storeAccessToken( Token accessToken, String username )
	{
		// Token and secret are stored as separate keys; getAccessToken rebuilds the Token only
		// when both are present.
		editor.putString( TWEET_AUTH_KEY, accessToken.getToken() );
		editor.putString( TWEET_AUTH_SECRET_KEY, accessToken.getSecret() );
		editor.putString( TWEET_USER_NAME, username );
		editor.commit();
	}
	
	
	/**
	 * Saved so initBlockingThread can rebuild the service after a restart when it is called with
	 * nulls.
	 */
	public void storeAppDetails( String consumerKey, String consumerSecret, String callbackUrlScheme )
	{
		editor.putString( APP_CONSUMER_KEY, consumerKey );
		editor.putString( APP_CONSUMER_SECRET, consumerSecret );
		editor.putString( APP_CALLBACK_URL, callbackUrlScheme );
		editor.commit();
	}

	/**
	 * Remove user's access token.
	 */
	public void resetAccessToken()
	{
		// putString with null removes the key, so getAccessToken then returns null and the plugin
		// reads as logged out.
		editor.putString( TWEET_AUTH_KEY, null );
		editor.putString( TWEET_AUTH_SECRET_KEY, null );
		editor.putString( TWEET_USER_NAME, null );
		editor.commit();
	}
	
	public String getConsumerKey()
	{
		return sharedPref.getString( APP_CONSUMER_KEY, "" );
	}
	
	public String getConsumerSecret()
	{
		return sharedPref.getString( APP_CONSUMER_SECRET, "" );
	}
	
	public String getCallbackUrlPrefix()
	{
		return sharedPref.getString( APP_CALLBACK_URL, "" );
	}

	/**
	 * Get user name of authorised user.
	 */
	public String getUsername()
	{
		return sharedPref.getString( TWEET_USER_NAME, "" );
	}

	/**
	 * Create AccessToken if there is one present
	 * 
	 * @return AccessToken
	 */
	public Token getAccessToken()
	{
		// Null defaults, unlike the "" defaults above, let a missing token be told apart from a
		// stored one.
		String token = sharedPref.getString( TWEET_AUTH_KEY, null );
		String secret = sharedPref.getString( TWEET_AUTH_SECRET_KEY, null );

		if( token != null && secret != null )
			return new Token( token, secret );

		return null;
	}
}
