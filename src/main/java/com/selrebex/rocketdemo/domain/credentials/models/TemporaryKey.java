/*
 * Gson model of a temporary key that expires a number of minutes after a creation date set on the
 * device. advertisingId and createdAt are transient, so Gson neither reads nor writes them. The
 * constructor sets createdAt, so a key built by Gson is timed from the moment it was parsed.
 * isExpired compares the current time with createdAt plus the expiry minus a buffer.
 */
package com.selrebex.rocketdemo.domain.credentials.models;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class TemporaryKey {

    @SerializedName("@type")
    @SuppressWarnings({"unused" })
    private String type;

    @SuppressWarnings({"unused" })
    @SerializedName("@id")
    private String id;

    @SuppressWarnings({"unused" })
    private int expireInMinutes;

    private transient String advertisingId;

    private transient java.util.Date createdAt;

    public TemporaryKey() {

        this.createdAt = new java.util.Date();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setExpiresInMinutes(int expireInMinutes) {
        this.expireInMinutes = expireInMinutes;
    }

    public int getExpireInMinutes() {
        return this.expireInMinutes;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getAdvertisingId() {
        return this.advertisingId;
    }

    public void setCreatedAt(Date createdAt)
    {
        this.createdAt = createdAt;
    }

    public Date getCreatedAt()
    {
        return this.createdAt;
    }

    /**
     * Counts the key as expired from ten minutes before its real end. For example, with createdAt
     * 12:00 and expireInMinutes 30, the key counts as expired after 12:20. With ten minutes or
     * less, it counts as expired almost as soon as it is created.
     */
    public boolean isExpired() {

        final Calendar calculateExpirationTime = Calendar.getInstance();

        calculateExpirationTime.setTime(this.createdAt);
        calculateExpirationTime.add(Calendar.MINUTE, this.expireInMinutes);

        final Calendar bufferedTime = Calendar.getInstance();

        bufferedTime.setTime(this.createdAt);
        bufferedTime.add(Calendar.MINUTE, this.expireInMinutes - 10);

        final Calendar now = Calendar.getInstance();

        return now.after(bufferedTime);
    }

}
