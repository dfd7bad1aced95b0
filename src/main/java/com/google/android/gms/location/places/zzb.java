package com.google.android.gms.location.places;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Creator for AddPlaceRequest. Fields are matched by id, not by position, so zza and
 * createFromParcel must keep the same id for each field.
 */
public class zzb implements Parcelable.Creator {
  // Writes the request's fields under their safe-parcel ids.
  static void zza(AddPlaceRequest request, Parcel parcel, int flags)
  {
    // Every field write must sit between this call and the zzI call that receives start.
    int start = com.google.android.gms.common.internal.safeparcel.zzb.zzaq(parcel);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$2cfb68bf(parcel, 1, request.mName);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc(parcel, 1000, request.mVersionCode);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$377a007(parcel, 2, request.zzaFS, flags);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$2cfb68bf(parcel, 3, request.zzapU);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$62107c48(parcel, 4, request.zzaFT);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$2cfb68bf(parcel, 5, request.zzaFU);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$377a007(parcel, 6, request.zzaFV, flags);
    com.google.android.gms.common.internal.safeparcel.zzb.zzI(parcel, start);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new AddPlaceRequest[size];
  }

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    int end = com.google.android.gms.common.internal.safeparcel.zza.zzap(parcel);
    String name = null;
    ArrayList<Integer> list = null;
    Uri uri = null;
    String address = null;
    LatLng latLng = null;
    String phoneNumber = null;
    int versionCode = 0;
    // Fields may arrive in any order. A repeated id overwrites the earlier value, and a missing id
    // leaves the null or 0 set above.
    while (parcel.dataPosition() < end)
    {
      int header = com.google.android.gms.common.internal.safeparcel.zza.zzao(parcel);
      switch (com.google.android.gms.common.internal.safeparcel.zza.zzbM(header))
      {
      default:
        com.google.android.gms.common.internal.safeparcel.zza.zzb(parcel, header);
        break;
      case 1:
        name = com.google.android.gms.common.internal.safeparcel.zza.zzp(parcel, header);
        break;
      case 1000:
        versionCode = com.google.android.gms.common.internal.safeparcel.zza.zzg(parcel, header);
        break;
      case 2:
        latLng = com.google.android.gms.common.internal.safeparcel.zza.zza(parcel, header, LatLng.CREATOR);
        break;
      case 3:
        address = com.google.android.gms.common.internal.safeparcel.zza.zzp(parcel, header);
        break;
      case 4:
        list = com.google.android.gms.common.internal.safeparcel.zza.zzC(parcel, header);
        break;
      case 5:
        phoneNumber = com.google.android.gms.common.internal.safeparcel.zza.zzp(parcel, header);
        break;
      case 6:
        uri = com.google.android.gms.common.internal.safeparcel.zza.zza(parcel, header, Uri.CREATOR);
      }
    }
    // The loop stops once the position reaches end, so a mismatch here can only mean the position
    // is past end, which is rejected.
    if (parcel.dataPosition() != end)
      throw new com.google.android.gms.common.internal.safeparcel.zza.zza_2("Overread allowed size end=" + end, parcel);
    // The arguments follow id order 1000 and then 1 to 6, not the order of the locals above.
    return new AddPlaceRequest(versionCode, name, latLng, address, list, phoneNumber, uri);
  }
}
