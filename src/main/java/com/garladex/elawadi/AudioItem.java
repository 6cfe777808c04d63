/*
 * Holds one track's url, display texts and type, answers whether the url is remote or an asset,
 * and compares items either loosely by normalized url (same) or strictly by url, title and type
 * (equals). It is Parcelable so it can travel in intents and bundles.
 */
package com.garladex.elawadi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file under the playlist's folder or a remote url.
 */
public class AudioItem implements Parcelable {
    /** The track types of R.array.Audio149750_track_types ("audio", "stream", "playlist"). */
    public enum Type {
        AUDIO, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Maps a resource track type; an unknown one is AUDIO. */
        public static Type fromString(String s) {
            // Case is ignored, so 'Stream' is LIVE_STREAM; null or any other text falls through to
            // AUDIO.
            if ("stream".equalsIgnoreCase(s)) {
                return LIVE_STREAM;
            }
            return "playlist".equalsIgnoreCase(s) ? PLAYLIST : AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String language;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.AUDIO;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A file in the app's assets, under the playlist's folder. */
    public boolean isAsset() {
        return !isRemote() && url != null && url.length() > 0;
    }

    public boolean hasShareableUrl() {
        return isRemote();
    }

    /** Trimmed, without a trailing slash; never null. */
    public static String normalizeUrl(String url) {
        String s = url != null ? url.trim() : "";
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** Both null, or the same url once normalized. */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Ignores case, title and type, so two items can be the same here yet not equal().
        return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Matches the fields hashCode uses, so equal items hash alike.
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title) && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {url, title, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads in this exact order, so both sides must change together.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(language);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The null type becomes AUDIO for a moment and is replaced by the written name below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.language = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
