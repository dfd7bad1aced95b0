// Stand-in for Play services' PlacePhotoMetadataResult: a status plus a DataHolder of photo
// metadata, parcelled through its creator zzh.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public class PlacePhotoMetadataResult implements Result, Parcelable {
  public static final zzh CREATOR = new zzh();

  final int mVersionCode;
  private final Status mStatus;
  final DataHolder zzaGq;

  PlacePhotoMetadataResult(int versionCode, Status status, DataHolder dataHolder) {
    this.mVersionCode = versionCode;
    this.mStatus = status;
    this.zzaGq = dataHolder;
  }

  /** A result carrying only a status (version 0, no data holder). */
  public PlacePhotoMetadataResult(Status status) {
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
    zzh.zza(this, parcel, flags);
  }
}
