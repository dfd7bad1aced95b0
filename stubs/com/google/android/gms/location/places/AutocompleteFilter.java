// Stand-in for Play services' AutocompleteFilter: a flag plus a list of place types that limit
// autocomplete predictions, parcelled through its creator zzc.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AutocompleteFilter implements Parcelable {
  public static final zzc CREATOR = new zzc();

  final int mVersionCode;
  final boolean zzaFW;
  final List<Integer> zzaFX;

  AutocompleteFilter(int versionCode, boolean flag, List<Integer> placeTypes) {
    this.mVersionCode = versionCode;
    this.zzaFW = flag;
    this.zzaFX = placeTypes;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    zzc.zza(this, parcel);
  }
}
