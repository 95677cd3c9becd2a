// Stand-in for the Unity Android player (com.unity3d.player), written for this project.
package com.unity3d.player;

import android.app.Activity;

/** The Unity host activity: here a plain Activity that game activities subclass. */
public class UnityPlayerActivity extends Activity {
}
