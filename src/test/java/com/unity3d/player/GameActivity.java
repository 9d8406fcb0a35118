package com.unity3d.player;

/** An activity of the game's own package, which is never an ad. */
public class GameActivity extends android.app.Activity {
}
