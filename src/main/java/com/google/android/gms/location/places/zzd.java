package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Creator for NearbyAlertFilter. Id 1 holds place id strings, id 2 Integer place types and id 3 a
 * UserDataType list.
 */
public class zzd implements Parcelable.Creator {

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    int end = com.google.android.gms.common.internal.safeparcel.zza.zzap(parcel);
    ArrayList userDataTypes = null;
    ArrayList<Integer> placeTypes = null;
    ArrayList<String> placeIds = null;
    int versionCode = 0;
    while (parcel.dataPosition() < end)
    {
      int header = com.google.android.gms.common.internal.safeparcel.zza.zzao(parcel);
      switch (com.google.android.gms.common.internal.safeparcel.zza.zzbM(header))
      {
      default:
        com.google.android.gms.common.internal.safeparcel.zza.zzb(parcel, header);
        break;
      case 1:
        placeIds = com.google.android.gms.common.internal.safeparcel.zza.zzD(parcel, header);
        break;
      case 1000:
        versionCode = com.google.android.gms.common.internal.safeparcel.zza.zzg(parcel, header);
        break;
      case 2:
        placeTypes = com.google.android.gms.common.internal.safeparcel.zza.zzC(parcel, header);
        break;
      case 3:
        // The raw list holds whatever UserDataType.CREATOR built for each element.
        userDataTypes = com.google.android.gms.common.internal.safeparcel.zza.zzc(parcel, header, UserDataType.CREATOR);
      }
    }
    // A position past end throws rather than returning the filter.
    if (parcel.dataPosition() != end)
      throw new com.google.android.gms.common.internal.safeparcel.zza.zza_2("Overread allowed size end=" + end, parcel);
    return new NearbyAlertFilter(versionCode, placeIds, placeTypes, userDataTypes);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new NearbyAlertFilter[size];
  }

  // Writes the filter's fields under their safe-parcel ids.
  static void zza$53f94818(NearbyAlertFilter filter, Parcel parcel)
  {
    // The write order need not match the switch order above, because the reader dispatches on each
    // id. Only the id numbers must agree.
    int start = com.google.android.gms.common.internal.safeparcel.zzb.zzaq(parcel);
    com.google.android.gms.common.internal.safeparcel.zzb.zzb$62107c48(parcel, 1, filter.zzaFZ);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc(parcel, 1000, filter.mVersionCode);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$62107c48(parcel, 2, filter.zzaFX);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc$62107c48(parcel, 3, filter.zzaGa);
    com.google.android.gms.common.internal.safeparcel.zzb.zzI(parcel, start);
  }
}
