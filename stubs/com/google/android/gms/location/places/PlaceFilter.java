// Stand-in for Play services' PlaceFilter: place types, a flag, place ids and user data types
// that restrict which places are returned, parcelled through its creator zzg.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PlaceFilter implements Parcelable {
  public static final Parcelable.Creator<PlaceFilter> CREATOR = new zzg();

  final int mVersionCode;
  final List<Integer> zzaFX;
  final boolean zzaGl;
  final List<String> zzaFZ;
  final List<UserDataType> zzaGa;

  PlaceFilter(int versionCode, List<Integer> placeTypes, boolean flag, List<String> placeIds,
      List<UserDataType> userDataTypes) {
    this.mVersionCode = versionCode;
    this.zzaFX = placeTypes;
    this.zzaGl = flag;
    this.zzaFZ = placeIds;
    this.zzaGa = userDataTypes;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    zzg.zza(this, parcel);
  }
}
