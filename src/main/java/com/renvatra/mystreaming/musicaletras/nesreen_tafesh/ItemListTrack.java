/*
 * Immutable value holding one track's id, display name, stream URL and lyrics; each field is set
 * once in the constructor and only read through its getter, and Serializable lets a list of them
 * travel as an intent extra.
 */
package com.renvatra.mystreaming.musicaletras.nesreen_tafesh;

import java.io.Serializable;

// A track of the queue that PlayerService plays; the SONGS extra carries a list of them
public class ItemListTrack implements Serializable {

    private final String trackId;
    private final String trackName;
    private final String trackUrl;
    private final String trackLyrics;

    /**
     * No argument is checked, so any field may be null.
     */
    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
