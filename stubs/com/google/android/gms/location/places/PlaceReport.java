// Stand-in for Play services' PlaceReport: a place id with a tag and a source, parcelled
// through its creator zzj.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaceReport implements Parcelable {
  public static final zzj CREATOR = new zzj();

  final int mVersionCode;
  final String zzaGt;
  final String mTag;
  final String zzaGu;

  PlaceReport(int versionCode, String placeId, String tag, String source) {
    this.mVersionCode = versionCode;
    this.zzaGt = placeId;
    this.mTag = tag;
    this.zzaGu = source;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    zzj.zza(this, parcel);
  }
}
