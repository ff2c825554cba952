/*
 * Holds a connection outcome (a status code, a format version and an optional PendingIntent) and
 * carries it across a Parcel. writeToParcel writes the version first, and CREATOR reads it back to
 * pick the layout that follows. Only version 1 can be read back.
 */
package com.selrebex.moments;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionResult implements Parcelable {

    private final int version;
    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode) {
        this(1, statusCode, null);
    }

    public ConnectionResult(int version, int statusCode, PendingIntent resolution) {
        this.version = version;
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public static final Creator<ConnectionResult> CREATOR
            = new Creator<ConnectionResult>() {
        public ConnectionResult createFromParcel(Parcel in) {
            int version = in.readInt();
            // Any version other than 1 falls through to the exception below, so a new layout needs
            // its own case here.
            switch(version) {
                case 1:
                    int statusCode = in.readInt();
                    // matches writeParcelable in writeToParcel (class name header, may be null)
                    PendingIntent resolution = in.readParcelable(PendingIntent.class.getClassLoader());
                    return new ConnectionResult(version, statusCode, resolution);
            }
            throw new IllegalArgumentException("Unsupported version: " + version);
        }

        public ConnectionResult[] newArray(int size) {
            return new ConnectionResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is version, status, resolution, and it must match the reads in createFromParcel
        // exactly; swapping the two int writes would silently exchange the values on the other
        // side.
        dest.writeInt(version);
        dest.writeInt(statusCode);
        dest.writeParcelable(resolution, flags);
    }

    @Override
    public String toString() {
        return "ConnectionResult{" +
                "status=" + statusCode +
                '}';
    }
}
