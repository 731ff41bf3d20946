/*
 * Immutable holder of one parsed SHOUTcast status line. The shared EMPTY instance has every number
 * 0 and an empty title, so its streamStatus reads as a stream that is not online.
 */
package com.ixlerel.dev14624.app1091379;

/**
 * A live stream's status, as its SHOUTcast status page gives it. empty() stands for a stream whose
 * status could not be had.
 */
final class ShoutcastMetadata {
    /**
     * Every empty() call returns this same instance.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Not 0 while the stream is online. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    /**
     * Reached only through getSongTitle, unlike the numbers, which are read directly.
     */
    private final String songTitle;

    /** The arguments come in the order of the status page's fields; songTitle is not null. */
    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the stream names none. */
    String getSongTitle() {
        return songTitle;
    }
}
