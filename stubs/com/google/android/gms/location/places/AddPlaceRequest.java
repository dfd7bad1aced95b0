// Stand-in for Play services' AddPlaceRequest: the data of a place to add (name, location,
// address, place types, phone number, website), parcelled through its creator zzb.
package com.google.android.gms.location.places;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class AddPlaceRequest implements Parcelable {
  public static final zzb CREATOR = new zzb();

  final int mVersionCode;
  final String mName;
  final LatLng zzaFS;
  final String zzapU;
  final List<Integer> zzaFT;
  final String zzaFU;
  final Uri zzaFV;

  AddPlaceRequest(int versionCode, String name, LatLng latLng, String address,
      List<Integer> placeTypes, String phoneNumber, Uri websiteUri) {
    this.mVersionCode = versionCode;
    this.mName = name;
    this.zzaFS = latLng;
    this.zzapU = address;
    this.zzaFT = placeTypes;
    this.zzaFU = phoneNumber;
    this.zzaFV = websiteUri;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    zzb.zza(this, parcel, flags);
  }
}
