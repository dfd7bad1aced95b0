// Stand-in for Google Play services' Status: the outcome code of an API call, and for codes that
// the user can fix, the screen (an Intent) where they fix it. Parcelable, since the places
// parcel creators write it and read it back with Status.CREATOR.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class Status implements Result, Parcelable {

    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    /**
     * Opens the resolution screen; the activity gets requestCode back in onActivityResult. Does
     * nothing when the status has no resolution. Throws if no app can open the screen.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (resolution == null) {
            return;
        }
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Code, then 1 and the resolution, or 0 when there is none; CREATOR reads the same order.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeInt(resolution != null ? 1 : 0);
        if (resolution != null) {
            resolution.writeToParcel(dest, flags);
        }
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            int code = in.readInt();
            return new Status(code, in.readInt() != 0 ? Intent.CREATOR.createFromParcel(in) : null);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
