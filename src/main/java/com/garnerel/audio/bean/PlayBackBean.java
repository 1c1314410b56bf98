/*
 * Mutable holder of two string lists and a channel count, which start empty and zero so callers
 * can append without null checks.
 */
package com.garnerel.audio.bean;

import java.util.ArrayList;
import java.util.List;

public class PlayBackBean {
    public List<String> sr;
    public int channelCounts;
    public List<String> encodingNames;

    public PlayBackBean() {
        sr = new ArrayList<String>();
        channelCounts = 0;
        encodingNames = new ArrayList<String>();
    }
}
