/*
 * Unlike Unity's, its UnitySendMessage reaches no GameObject; it prints and queues each message.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A plain stand-in of Unity's engine class, which the game brings on a device. It holds the game's
 * activity and, in place of the game's scripts, prints each message and queues it as
 * "method:message" for whoever plays the game's part.
 */
public class UnityPlayer
{
	public static Activity currentActivity;
	public static final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();


	public static void UnitySendMessage( String gameObject, String method, String message )
	{
		System.out.println( gameObject + "." + method + ": " + message );
		messages.add( method + ":" + message );
	}
}
