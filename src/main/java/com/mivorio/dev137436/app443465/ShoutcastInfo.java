/*
 * Turns the comma-separated stats line of a Shoutcast /7.html page into an immutable value. parse
 * strips the surrounding HTML and reads six integer fields. It keeps the rest of the line as the
 * title and unescapes its HTML entities. Any malformed input falls back to the one shared EMPTY
 * instance.
 */
package com.mivorio.dev137436.app443465;

/**
 * A station server's stats from its /7.html page, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * empty() is the one "no stats" instance; callers compare it by reference.
 */
public final class ShoutcastInfo {
    /**
     * A page that really reports all zeros and no title builds a new object, so a reference check
     * never mistakes it for this one.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the source is connected, 0 when the station is off air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a /7.html page. The song title is the rest of the line, so its commas stay. Anything
     * that is not such a page gives empty(). Example: "...<body>3,1,7,100,5,128,A, B</body>..."
     * gives 3 listeners (5 unique), online, peak 7, max 100, 128 kbps, song "A, B".
     */
    public static ShoutcastInfo parse(String page) {
        if (page == null) {
            return EMPTY;
        }
        String body = page;
        // Only the tag is matched case-insensitively. Without a body tag the whole text is treated
        // as the stats line, so a bare CSV reply also parses.
        int start = page.toLowerCase().indexOf("<body>");
        if (start >= 0) {
            // 6 is the length of "<body>". When the closing tag is missing, everything after the
            // opening tag is kept.
            body = page.substring(start + 6);
            int end = body.toLowerCase().indexOf("</body>");
            if (end >= 0) {
                body = body.substring(0, end);
            }
        }
        // The limit of 7 leaves any later commas inside the seventh part, which is the title.
        String[] parts = body.trim().split(",", 7);
        // Six fields with no title are accepted and give an empty song title.
        if (parts.length < 6) {
            return EMPTY;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                parts.length > 6 ? unescape(parts[6].trim()) : "");
    }

    /** Servers write the title HTML-escaped. */
    private static String unescape(String text) {
        // &amp; is replaced last, so text like "&amp;lt;" becomes "&lt;" and is not unescaped a
        // second time into "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
