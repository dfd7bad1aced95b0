// Stand-in for Play services' NearbyAlertRequest: a request for alerts near places matching a
// NearbyAlertFilter, parcelled through its creator zze.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

public class NearbyAlertRequest implements Parcelable {
  public static final zze CREATOR = new zze();

  final int mVersionCode;
  final int zzaEi;
  final int zzaGd;
  final NearbyAlertFilter zzaGf;
  final boolean zzaGg;
  final int zzaGh;

  /**
   * The place filter read from id 3 is not kept: the writer takes id 3 from the static zzwO(),
   * not from the request, so no per-request filter is carried.
   */
  NearbyAlertRequest(int versionCode, int requestType, int alertType, PlaceFilter placeFilter,
      NearbyAlertFilter nearbyAlertFilter, boolean repeatingPlaceAlertEnabled,
      int repeatingPlaceAlertLimit) {
    this.mVersionCode = versionCode;
    this.zzaEi = requestType;
    this.zzaGd = alertType;
    this.zzaGf = nearbyAlertFilter;
    this.zzaGg = repeatingPlaceAlertEnabled;
    this.zzaGh = repeatingPlaceAlertLimit;
  }

  /** The place filter written under id 3: none in this stand-in, so the field is written as null. */
  static PlaceFilter zzwO() {
    return null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    zze.zza(this, parcel, flags);
  }
}
