// Stand-in for Play services' NearbyAlertFilter: place ids, place types and user data types that
// select which nearby places raise alerts, parcelled through its creator zzd.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class NearbyAlertFilter implements Parcelable {
  public static final Parcelable.Creator<NearbyAlertFilter> CREATOR = new zzd();

  final int mVersionCode;
  final List<String> zzaFZ;
  final List<Integer> zzaFX;
  final List<UserDataType> zzaGa;

  NearbyAlertFilter(int versionCode, List<String> placeIds, List<Integer> placeTypes,
      List<UserDataType> userDataTypes) {
    this.mVersionCode = versionCode;
    this.zzaFZ = placeIds;
    this.zzaFX = placeTypes;
    this.zzaGa = userDataTypes;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    zzd.zza(this, parcel);
  }
}
