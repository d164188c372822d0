/*
 * The game's side, shared with TwitterPluginTest through static imports, while playTheGame runs
 * the same steps as one walkthrough. Every wait goes through await, which idles Robolectric's main
 * looper between polls. That way the work the plug-in posts to the UI thread runs while the caller
 * waits for a message, a dialog or an intent.
 */
package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import twitter.TwitterServer;

/**
 * Plays the game's part, since a Unity game can't run here: its activity, and the calls that its C#
 * side makes, against the Twitter stand-in. Each message that comes back is printed.
 */
@RunWith( RobolectricTestRunner.class )
public class UnityHostExample
{
	/**
	 * The game's activity. It hands each deep link to the plug-in, as a game's activity must.
	 */
	public static class GameActivity extends Activity
	{
		@Override
		protected void onNewIntent( Intent intent )
		{
			super.onNewIntent( intent );
			// Passes every new intent, not only links of the game's own scheme, to the plug-in's
			// static hook. The plug-in decides which ones it accepts.
			TwitterPlugin.onNewIntent( intent );
		}
	}


	static GameActivity startGame()
	{
		// setupActivity takes the activity through create, start and resume. Storing it here is
		// what getActivity() reads, and clearing the queue hides any messages left over from an
		// earlier test.
		UnityPlayer.currentActivity = Robolectric.setupActivity( GameActivity.class );
		UnityPlayer.messages.clear();
		return (GameActivity)UnityPlayer.currentActivity;
	}


	/**
	 * Waits up to ten seconds for a value, running what the plug-in posts to the UI thread meanwhile.
	 */
	static <T> T await( Callable<T> value ) throws Exception
	{
		// 200 tries 50 ms apart make the ten seconds. On timeout this returns null rather than
		// throwing, so a waiting assertion then fails on null.
		for( int i = 0; i < 200; i++ )
		{
			ShadowLooper.idleMainLooper();
			T t = value.call();
			if( t != null )
				return t;
			Thread.sleep( 50 );
		}
		return null;
	}


	static String nextMessage() throws Exception
	{
		// poll returns null while the queue is empty, which keeps await trying.
		return await( UnityPlayer.messages::poll );
	}


	// the page of the login dialog that is showing
	static WebView loginPage() throws Exception
	{
		Dialog dialog = await( () ->
		{
			Dialog latest = ShadowDialog.getLatestDialog();
			// A dismissed dialog stays the latest one, so only a showing dialog is accepted. This
			// lets a second login wait until its own dialog appears.
			return latest != null && latest.isShowing() ? latest : null;
		});
		// TwitterDialog sets its WebView as the content view, so the page is the first child of
		// android.R.id.content.
		ViewGroup content = dialog.findViewById( android.R.id.content );
		return (WebView)content.getChildAt( 0 );
	}


	// where Twitter sends the browser from a page
	static String redirect( String url ) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection)new URL( url ).openConnection();
		// Not following the redirect keeps the 302 in view. Its Location is the callback URL with
		// the token and the verifier.
		connection.setInstanceFollowRedirects( false );
		return connection.getHeaderField( "Location" );
	}


	/**
	 * Does the WebView's part: opens the login dialog's page and hands the page that it goes to to
	 * the dialog's client. Returns the URL that the dialog loaded.
	 */
	static String openLoginPage() throws Exception
	{
		WebView page = loginPage();
		String url = shadowOf( page ).getLastLoadedUrl();
		// Does what the WebView would do when navigating: it offers the callback URL to the
		// dialog's client, which should dismiss the dialog and complete the login.
		shadowOf( page ).getWebViewClient().shouldOverrideUrlLoading( page, redirect( url ) );
		return url;
	}


	@Test
	public void playTheGame() throws Exception
	{
		// try-with-resources stops the server even when a step throws.
		try( Closeable server = TwitterServer.start( "game-key", "game-secret", "Ada Lovelace" ) )
		{
			startGame();
			TwitterPlugin twitter = TwitterPlugin.instance();
			twitter.init( "game-key", "game-secret", "mygame" );
			// Each nextMessage takes one message off the queue, so the next step's message is the
			// one that follows. UnityPlayer prints them all.
			nextMessage();

			twitter.showLoginDialog( false );
			openLoginPage();
			nextMessage();

			twitter.performRequest( "post", "1.1/statuses/update.json", "{\"status\":\"Hello from the game\"}" );
			nextMessage();
			twitter.postUpdateWithImage( "My screenshot", new byte[2048] );
			nextMessage();
			twitter.performRequest( "get", "1.1/statuses/home_timeline.json", "{\"count\":5}" );
			nextMessage();

			twitter.logout();
			System.out.println( "logged out, isLoggedIn(): " + twitter.isLoggedIn() );
		}
	}
}
