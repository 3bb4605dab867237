/*
 * An immutable value built through Builder: each setter stores its value and returns the builder
 * for chaining, and build copies the current fields into a new TrackInfo. Fields never set stay ""
 * rather than null, but a setter given null stores null.
 */
package com.mivorio.dev786971.haithamzam.app916758;

/**
 * Metadata of one track: title, artist, album, year, duration and genre.
 */
public final class TrackInfo {

    /**
     * A fresh Builder leaves all six fields as "". Because the instance is immutable, it can be
     * shared by every caller of empty().
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * The fields are copied at build time, so later setter calls on the same builder do not change
     * an instance that was already built.
     */
    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /**
     * The shared instance with empty strings, for a track whose metadata could not be read.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public static final class Builder {
        /**
         * The "" defaults make an unread field an empty string in every built instance.
         */
        private String title = "";
        private String artist = "";
        private String album = "";
        private String year = "";
        private String duration = "";
        private String genre = "";

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
