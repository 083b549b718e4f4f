/*
 * Holds one search result deserialised by Gson, plus display helpers. formatFields rewrites the
 * raw date, duration and likes strings in place by routing them through their setters. The date is
 * cut to its first 19 characters, the duration in milliseconds becomes mm:ss or hh:mm:ss, and the
 * likes count gets US digit grouping. setFileSize turns a byte count into a short string with
 * decimal units, and makeValidFileName rewrites the title for use as a file name. Instances are
 * Serializable, so they can be put whole into an Intent extra.
 */
package com.telnetro.getsoundcloud;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * POJO class that corresponds to a single Track from the list of Tracks gotten from the Search on API
 */
public class Track implements Serializable {

    // limit on track publication date
    private static final int DATE_START_SUB = 0;
    private static final int DATE_END_SUB = 19;

    @SerializedName("id")
    @Expose
    private final String id;
    @SerializedName("genre")
    @Expose
    private final String genre;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("userName")
    @Expose
    private final String userName;
    @SerializedName("sndcwdURL")
    @Expose
    private final String sndcwdURL;
    @SerializedName("thumbnail")
    @Expose
    private final String thumbnail;
    @SerializedName("streamURL")
    @Expose
    private final String streamURL;
    @SerializedName("thumbnailURL")
    @Expose
    private String thumbnailUrl;

    private String date;
    private String duration;
    private String fileSize;
    private String likes;

    public Track(String id, String genre, String title, String userName, String sndcwdURL, String thumbnail, String streamURL) {
        this.id = id;
        this.genre = genre;
        this.title = title;
        this.userName = userName;
        this.sndcwdURL = sndcwdURL;
        this.thumbnail = thumbnail;
        this.streamURL = streamURL;
    }

    // getters and setters of the fields and special-format extracter.
    public String getId() {
        return id;
    }

    public String getGenre() {
        return genre;
    }

    public String getTitle() {
        return title;
    }

    public String getUserName() {
        return userName;
    }

    public String getSndcwdURL() {
        return sndcwdURL;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        // Keeps characters 0 to 18; input shorter than 19 characters makes substring throw
        // StringIndexOutOfBoundsException.
        this.date = date.substring(DATE_START_SUB, DATE_END_SUB);
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = formDuration(duration);
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = formSize(fileSize);
    }

    public void setLikes(String likes) {
        this.likes = formLikes(likes);
    }

    public String getLikes() {
        return likes;
    }

    /**
     * replaces characters not allowed in file names and whitespace in the title
     */
    public void makeValidFileName() {
        // Each of ? \ / : | < > * becomes a space, then every whitespace character becomes an
        // underscore, so "a/b: c" ends as "a_b__c".
        title = title.replaceAll("[\\?\\\\/:|<>\\*]", " ");
        title = title.replaceAll("\\s", "_");
    }

    /**
     * Passes the current raw values back through their setters to reformat them; the file size is
     * formatted only when setFileSize is called.
     */
    public void formatFields() {
        this.setDate(date);
        this.setDuration(duration);
        this.setLikes(likes);
    }

    /**
     * utility method that converts duration into min:secs format
     *
     * @param duration of the file in milliseconds
     * @return formatted duration (mm:ss, or hh:mm:ss from one hour up)
     */
    @SuppressLint("DefaultLocale")
    private String formDuration(String duration) {
        String dur = "??:??";
        try {
            int mSeconds = Integer.parseInt(duration);
            // One hour is 3,600,000 ms, and below it the hours are left out. For 205000 ms,
            // minutes 3 minus 0 and seconds 205 minus 180 give "03:25".
            if (mSeconds < TimeUnit.HOURS.toMillis(1)) {
                dur = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mSeconds) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mSeconds)),
                        TimeUnit.MILLISECONDS.toSeconds(mSeconds) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mSeconds))
                );
            } else {
                // For 3725000 ms: 1 hour, 62 minus 60 = 2 minutes and 3725 minus 3720 = 5 seconds,
                // giving "01:02:05".
                dur = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(mSeconds),
                        TimeUnit.MILLISECONDS.toMinutes(mSeconds) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mSeconds)),
                        TimeUnit.MILLISECONDS.toSeconds(mSeconds) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mSeconds))
                );
            }
        } catch (NumberFormatException e) {
            // For text that is not an int, the placeholder "??:??" is returned.
            Log.e(Track.class.getSimpleName(), "error parsing duration..");
        }
        return dur;
    }

    /**
     * utility method that converts size into proper quantified (KB, MB) format
     *
     * @param size of the file in bytes
     * @return format size
     */
    private String formSize(String size) {
        long bytes = Long.parseLong(size);
        // Below 1000 the exponent would be 0 and charAt(-1) would fail, so small sizes return
        // plain bytes, such as "512 B".
        if (bytes < 1000) {
            return bytes + " B";
        }
        // The exponent is the whole number of factors of 1000. For 1,500,000 bytes the log ratio
        // is about 2.06, so exp is 2, the prefix is 'M' and the result is "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(1000));
        String pre = "kMGTPE".charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(1000, exp), pre);
    }

    private String formLikes(String likes) {
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        int _likes = 0;
        try {
            // Unparseable or null likes fall back to 0, giving "0", while "12345" gives "12,345".
            _likes = Integer.parseInt(likes);
        } catch (NumberFormatException e) {
            Log.e(Track.class.getSimpleName(), "Error parsing likes");
        }
        return formatter.format(_likes);
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
