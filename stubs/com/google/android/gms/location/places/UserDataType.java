// Stand-in for Play services' UserDataType: a named, numbered kind of user data, parcelled
// through its creator zzm.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

public class UserDataType implements Parcelable {
  public static final zzm CREATOR = new zzm();

  final int mVersionCode;
  final String zzGq;
  final int zzaGM;

  UserDataType(int versionCode, String typeName, int typeId) {
    this.mVersionCode = versionCode;
    this.zzGq = typeName;
    this.zzaGM = typeId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    zzm.zza(this, parcel);
  }
}
