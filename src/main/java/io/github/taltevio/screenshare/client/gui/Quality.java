package io.github.taltevio.screenshare.client.gui;

/**
 * The broadcast qualities the host picks from. Each one carries the stream height and the
 * frame rate, plus an approximate bit-rate readout for display.
 */
public enum Quality {
    /**
     * Declaration order matters: next() cycles by ordinal. The bit-rate strings are display text
     * only.
     */
    P480_15(480, 15, "~2.4 Mbit/s"),
    P480_30(480, 30, "~3.5 Mbit/s"),
    P720_15(720, 15, "~2.5 Mbit/s"),
    P720_30(720, 30, "~4.3 Mbit/s"),
    P1080_15(1080, 15, "~4.5 Mbit/s"),
    P1080_30(1080, 30, "~7.9 Mbit/s");

    private final int height;
    private final int fps;
    private final String bitrate;

    Quality(int height, int fps, String bitrate) {
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
    }

    public int height() {
        return height;
    }

    public int fps() {
        return fps;
    }

    /** Label with the resolution, frame rate and approximate bit-rate. */
    public String label() {
        // For example, "720p · 30 fps · ~4.3 Mbit/s".
        return height + "p \u00b7 " + fps + " fps \u00b7 " + bitrate;
    }

    /** The next quality, wrapping around to the first. */
    public Quality next() {
        Quality[] all = values();
        // P1080_30.next() wraps to P480_15.
        return all[(ordinal() + 1) % all.length];
    }

    /** The quality matching the given height and frame rate, or 720p/30 if none matches. */
    public static Quality of(int height, int fps) {
        for (Quality q : values()) {
            if (q.height == height && q.fps == fps) {
                return q;
            }
        }
        // Any height and rate pair not listed falls back to 720p/30.
        return P720_30;
    }
}
