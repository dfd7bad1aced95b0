// Stand-in for Play services' PlacePhotoResult: a status plus a BitmapTeleporter carrying the
// photo, parcelled through its creator zzi.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.BitmapTeleporter;

public class PlacePhotoResult implements Result, Parcelable {
  public static final zzi CREATOR = new zzi();

  final int mVersionCode;
  private final Status mStatus;
  final BitmapTeleporter zzaGs;

  PlacePhotoResult(int versionCode, Status status, BitmapTeleporter bitmapTeleporter) {
    this.mVersionCode = versionCode;
    this.mStatus = status;
    this.zzaGs = bitmapTeleporter;
  }

  /** A result carrying only a status (version 0, no bitmap teleporter). */
  public PlacePhotoResult(Status status) {
    this(0, status, null);
  }

  @Override
  public Status getStatus() {
    return mStatus;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    zzi.zza(this, parcel, flags);
  }
}
