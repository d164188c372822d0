/*
 * Drives the shared plug-in under Robolectric against a fresh local TwitterServer for each test,
 * with UnityHostExample acting as the game. Each test calls the plug-in as the game's scripts
 * would. It then reads the "method:message" strings that come back one at a time through
 * nextMessage and checks the preferences the plug-in stored. Every test initialises first and
 * takes that first message off the queue, so that later checks see only the messages they caused.
 */
package com.ixsafen;

import static com.ixsafen.UnityHostExample.loginPage;
import static com.ixsafen.UnityHostExample.nextMessage;
import static com.ixsafen.UnityHostExample.openLoginPage;
import static com.ixsafen.UnityHostExample.redirect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import com.ixsafen.UnityHostExample.GameActivity;
import com.unity3d.player.UnityPlayer;

import java.io.Closeable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import twitter.TwitterServer;

@RunWith( RobolectricTestRunner.class )
public class TwitterPluginTest
{
	private static final String KEY = "game-key";
	private static final String SECRET = "game-secret";
	/**
	 * The user name is the one the server is started with in startGame, so a successful login must
	 * report exactly that name.
	 */
	private static final String LOGGED_IN = "loginSucceeded:Ada Lovelace";

	private Closeable server;
	private GameActivity game;
	/**
	 * Taken from instance(), so the tests all drive the same object that TwitterPluginBase hands
	 * out.
	 */
	private final TwitterPlugin twitter = TwitterPlugin.instance();


	@Before
	public void startGame() throws Exception
	{
		// A new server per test means that no tokens or posted statuses carry over from an earlier
		// test. startGame also clears any queued messages.
		server = TwitterServer.start( KEY, SECRET, "Ada Lovelace" );
		game = UnityHostExample.startGame();
	}


	@After
	public void stopTwitter() throws Exception
	{
		server.close();
	}


	private void init() throws Exception
	{
		twitter.init( KEY, SECRET, "mygame" );
		// The plug-in reports initialisation through the loginFailed method with
		// twitterInitialized as the message. Reading it here keeps it out of each test's own
		// checks.
		assertEquals( "loginFailed:twitterInitialized", nextMessage() );
	}


	private void logIn() throws Exception
	{
		init();
		twitter.showLoginDialog( false );
		// Follows the authorize redirect and hands the callback URL to the dialog's client, which
		// should complete the login.
		openLoginPage();
		assertEquals( LOGGED_IN, nextMessage() );
	}


	private SharedPreferences stored()
	{
		// The test expects the plug-in to keep the app details and the session in this private
		// preferences file.
		return game.getSharedPreferences( "Twitter_Preferences", Context.MODE_PRIVATE );
	}


	private static Intent link( String url )
	{
		return new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
	}


	private static JSONObject body( String message, String method ) throws Exception
	{
		// Shows the whole message on failure. For example, "requestSucceeded:{\"name\":\"Ada\"}"
		// with method requestSucceeded leaves {"name":"Ada"} to parse.
		assertTrue( message, message.startsWith( method + ":" ) );
		return new JSONObject( message.substring( method.length() + 1 ) );
	}


	@Test
	public void initStoresTheAppDetails() throws Exception
	{
		init();
		assertEquals( KEY, stored().getString( "app_consumer_key", null ) );
		assertEquals( SECRET, stored().getString( "app_consumer_secret", null ) );
		assertEquals( "mygame", stored().getString( "app_callback_url_prefix", null ) );
		assertFalse( twitter.isLoggedIn() );
	}


	@Test
	public void dialogLogin() throws Exception
	{
		init();
		twitter.showLoginDialog( false );
		assertTrue( openLoginPage().startsWith( "https://api.twitter.com/oauth/authorize?oauth_token=" ) );
		assertEquals( LOGGED_IN, nextMessage() );
		assertTrue( twitter.isLoggedIn() );
		// By the time the login message arrives, the dialog must already be dismissed.
		assertFalse( ShadowDialog.getLatestDialog().isShowing() );
		assertEquals( "Ada Lovelace", stored().getString( "user_name", null ) );
	}


	@Test
	public void cancelledDialogOrFailedPageFailsTheLogin() throws Exception
	{
		init();
		twitter.showLoginDialog( false );
		loginPage();
		// Cancelling the dialog, rather than failing a page, must still report the login as failed
		// with "cancelled".
		ShadowDialog.getLatestDialog().cancel();
		assertEquals( "loginFailed:cancelled", nextMessage() );

		twitter.showLoginDialog( false );
		WebView page = loginPage();
		// Calls the client's error callback directly, as if the page had failed to load. Only the
		// description is expected in the message.
		shadowOf( page ).getWebViewClient().onReceivedError( page, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf( page ).getLastLoadedUrl() );
		assertEquals( "loginFailed:net::ERR_NAME_NOT_RESOLVED", nextMessage() );

		twitter.showLoginDialog( false );
		page = loginPage();
		// A callback URL with no token or verifier must end as "cancelled" rather than start a
		// login.
		shadowOf( page ).getWebViewClient().shouldOverrideUrlLoading( page, "mygame://connect" );
		assertEquals( "loginFailed:cancelled", nextMessage() );
		assertFalse( twitter.isLoggedIn() );
	}


	@Test
	public void browserLogin() throws Exception
	{
		init();
		twitter.showLoginDialog( true );
		// In browser mode an ACTION_VIEW activity is started instead of a dialog. The activity may
		// not have started yet, so await polls for it.
		Intent browser = UnityHostExample.await( () -> shadowOf( game ).getNextStartedActivity() );
		assertEquals( Intent.ACTION_VIEW, browser.getAction() );
		assertTrue( browser.getDataString().startsWith( "https://api.twitter.com/oauth/authorize?oauth_token=" ) );

		// redirect reads the authorize page's Location without following it. That gives the mygame
		// callback with its token and verifier, which arrives as a deep link, as it would from a
		// browser.
		game.onNewIntent( link( redirect( browser.getDataString() ) ) );
		assertEquals( LOGGED_IN, nextMessage() );
		assertTrue( twitter.isLoggedIn() );
	}


	@Test
	public void deepLinksOfAnotherSchemeOrWithoutVerifierDoNotLogIn() throws Exception
	{
		init();
		game.onNewIntent( link( "otherapp://connect?oauth_token=t&oauth_verifier=v" ) );
		game.onNewIntent( link( "mygame://connect?denied=t" ) );
		// The other scheme must produce no message at all. Otherwise this assertion, or the
		// empty-queue check after the sleep, would catch the extra message.
		assertEquals( "loginFailed:cancelled", nextMessage() );
		game.onNewIntent( link( "mygame://connect" ) );
		assertEquals( "loginFailed:cancelled", nextMessage() );
		Thread.sleep( 500 );
		assertNull( UnityPlayer.messages.poll() );
	}


	@Test
	public void sessionSurvivesARestart() throws Exception
	{
		logIn();
		Dialog loginDialog = ShadowDialog.getLatestDialog();

		// A second plug-in object plays the game after a restart. It must restore the session from
		// preferences alone.
		TwitterPlugin restarted = new TwitterPlugin();
		restarted.init( KEY, SECRET, "mygame" );
		assertEquals( "loginFailed:twitterInitialized", nextMessage() );
		assertTrue( restarted.isLoggedIn() );
		restarted.showLoginDialog( false );
		assertEquals( LOGGED_IN, nextMessage() );
		// The login succeeds without a new dialog, because the latest dialog is still the one from
		// logIn.
		assertSame( loginDialog, ShadowDialog.getLatestDialog() );

		// The path has no leading slash and the parameters are null, yet the stored session must
		// still sign a request that the server accepts.
		restarted.performRequest( "get", "1.1/account/verify_credentials.json", null );
		assertEquals( "Ada Lovelace", body( nextMessage(), "requestSucceeded" ).getString( "name" ) );
	}


	@Test
	public void logoutForgetsTheUserButKeepsTheApp() throws Exception
	{
		logIn();
		twitter.logout();
		assertFalse( twitter.isLoggedIn() );
		// The user's token and name are removed, but the app's key stays, so a later login below
		// still works.
		assertNull( stored().getString( "auth_key", null ) );
		assertNull( stored().getString( "user_name", null ) );
		assertEquals( KEY, stored().getString( "app_consumer_key", null ) );

		twitter.showLoginDialog( false );
		openLoginPage();
		assertEquals( LOGGED_IN, nextMessage() );
	}


	@Test
	public void anAppThatTwitterRefusesCannotLogIn() throws Exception
	{
		// The plug-in signs with a secret that differs from the server's, so the signatures never
		// match. The server then answers 401 before any dialog is created.
		twitter.init( KEY, "not-the-secret", "mygame" );
		nextMessage();
		twitter.showLoginDialog( false );
		assertTrue( nextMessage().startsWith( "loginFailed:" ) );
		assertNull( ShadowDialog.getLatestDialog() );
	}


	@Test
	public void signedRequests() throws Exception
	{
		logIn();
		// The "&" inside the status must survive both encoding and signing, or the server rejects
		// the request or stores other text.
		twitter.performRequest( "post", "1.1/statuses/update.json", "{\"status\":\"Hello & good night\"}" );
		JSONObject posted = body( nextMessage(), "requestSucceeded" );
		assertEquals( "Hello & good night", posted.getString( "text" ) );

		twitter.performRequest( "get", "/1.1/statuses/home_timeline.json", "{\"count\":1}" );
		// A leading slash is accepted as well. With count 1, only the newest status comes back,
		// which is the one just posted.
		assertEquals( "requestSucceeded:[" + posted + "]", nextMessage() );
	}


	@Test
	public void failedRequestOrMalformedJsonIsReported() throws Exception
	{
		logIn();
		twitter.performRequest( "get", "1.1/no/such/resource.json", null );
		// A non-2xx reply is reported by its status code, not by the server's error body.
		assertEquals( "requestFailed:Twitter returned status code: 404", nextMessage() );

		twitter.performRequest( "post", "1.1/statuses/update.json", "{\"status\":" );
		// Truncated JSON in the parameters is expected to fail before anything is sent, with a
		// decoding error.
		assertTrue( nextMessage().startsWith( "requestFailed:error decoding request data: " ) );
	}


	@Test
	public void postUpdateWithImage() throws Exception
	{
		logIn();
		// The 3000 zero bytes are uploaded as the media part. The server counts them and returns
		// the count as media_size.
		twitter.postUpdateWithImage( "My screenshot", new byte[ 3000 ] );
		JSONObject posted = body( nextMessage(), "requestSucceeded" );
		assertEquals( "My screenshot", posted.getString( "text" ) );
		assertEquals( 3000, posted.getInt( "media_size" ) );
	}
}
