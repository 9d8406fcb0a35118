/*
 * Mutable holder of one ranked entry's fields, with no behavior.
 */
package com.unity3d.player;

class RankData {
    public long rank;
    public String openId;
    public String name;
    public String url;
    public long score;
}
