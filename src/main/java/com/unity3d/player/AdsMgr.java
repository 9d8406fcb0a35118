package com.unity3d.player;

/**
 * The game's ad manager; the game sets the flag while a rewarded ad is playing.
 */
public class AdsMgr {
    public static boolean isRewardPlaying;
}
