/*
 * An immutable set of tags that can only be built through TrackMetadataBuilder, whose setters
 * normalize each value as it is set. empty() returns one shared instance with every tag blank.
 */
package com.mivorio.dev137436.app443465;

/** Tags read from an audio file. Missing tags are "" (never null). */
public final class TrackMetadata {
    /**
     * Built from a fresh builder, so every field is "". Every empty() call returns this same
     * object.
     */
    private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String author;
    public final String genre;
    public final String year;

    /**
     * Copies the builder's fields, so later setter calls on the same builder do not change an
     * object already built.
     */
    private TrackMetadata(TrackMetadataBuilder b) {
        title = b.title;
        artist = b.artist;
        album = b.album;
        author = b.author;
        genre = b.genre;
        year = b.year;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public static class TrackMetadataBuilder {
        /**
         * Because each tag defaults to "", a tag whose setter is never called reads as empty, not
         * null.
         */
        private String title = "";
        private String artist = "";
        private String album = "";
        private String author = "";
        private String genre = "";
        private String year = "";

        /**
         * Also trims, so a tag made only of spaces becomes "".
         */
        private static String orEmpty(String value) {
            return value != null ? value.trim() : "";
        }

        public TrackMetadataBuilder setTitle(String value) {
            title = orEmpty(value);
            return this;
        }

        public TrackMetadataBuilder setArtist(String value) {
            artist = orEmpty(value);
            return this;
        }

        public TrackMetadataBuilder setAlbum(String value) {
            album = orEmpty(value);
            return this;
        }

        public TrackMetadataBuilder setAuthor(String value) {
            author = orEmpty(value);
            return this;
        }

        public TrackMetadataBuilder setGenre(String value) {
            genre = orEmpty(value);
            return this;
        }

        public TrackMetadataBuilder setYear(String value) {
            year = orEmpty(value);
            return this;
        }

        public TrackMetadata build() {
            return new TrackMetadata(this);
        }
    }
}
