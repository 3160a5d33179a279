package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player (Unity is not served here): the host sets the activity the
 * game runs in, as Unity does before it calls a plug-in.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
