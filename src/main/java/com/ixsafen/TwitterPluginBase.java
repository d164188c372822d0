/*
 * Lazily creates the one shared TwitterPlugin and reaches the game's activity through UnityPlayer.
 * It runs tasks on that activity's UI thread, logging their exceptions instead of letting them
 * escape, and sends every message to the one manager GameObject.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * The plumbing between the plug-in and Unity: the one plug-in of the process, the game's activity
 * and the messages back to the game's manager GameObject.
 */
public class TwitterPluginBase
{
	// The GameObject in the game's scene that receives every message
	private static final String MANAGER_NAME = "TwitterManager";
	private static TwitterPlugin _instance;


	/**
	 * Synchronized so that two first callers can't each create a plug-in. Nothing in this class
	 * ever clears the instance once it is set.
	 */
	public static synchronized TwitterPlugin instance()
	{
		if( _instance == null )
			_instance = new TwitterPlugin();
		return _instance;
	}


	protected Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}


	protected void runSafelyOnUiThread( final Runnable runnable )
	{
		// currentActivity must be set before this is called, or this line throws
		// NullPointerException outside the try below.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					runnable.run();
				}
				catch( Exception e )
				{
					// Only the exception's message is logged, not its stack trace, and the failure
					// is not reported back to the game.
					Log.e( "Prime31", "exception while running on the UI thread: " + e.getMessage() );
				}
			}
		});
	}


	protected void UnitySendMessage( String method, String message )
	{
		UnityPlayer.UnitySendMessage( MANAGER_NAME, method, message );
	}
}
