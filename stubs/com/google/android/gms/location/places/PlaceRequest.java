// Stand-in for Play services' PlaceRequest: a PlaceFilter with an interval, a priority and an
// expiration time, parcelled through its creator zzk.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaceRequest implements Parcelable {
  public static final zzk CREATOR = new zzk();

  /** Interval used when a parcel carries none: one hour, in milliseconds (stand-in's choice). */
  static final long zzaGv = 60L * 60L * 1000L;

  final int mVersionCode;
  final PlaceFilter zzaGw;
  final long zzaEE;
  final int mPriority;
  final long zzaEj;

  PlaceRequest(int versionCode, PlaceFilter placeFilter, long interval, int priority,
      long expirationTime) {
    this.mVersionCode = versionCode;
    this.zzaGw = placeFilter;
    this.zzaEE = interval;
    this.mPriority = priority;
    this.zzaEj = expirationTime;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    zzk.zza(this, parcel, flags);
  }
}
