// Stand-in for Unity's player (the host engine is not rebuilt): it only keeps the current
// activity and records the messages that the plug-in sends to the game's scripts.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent, as "object.method(message)", oldest first. */
	public static final List<String> sentMessages = new ArrayList<String>();

	public static void UnitySendMessage(String object, String method, String message) {
		String line = object + "." + method + "(" + message + ")";
		System.out.println("UnitySendMessage: " + line);
		sentMessages.add(line);
	}
}
