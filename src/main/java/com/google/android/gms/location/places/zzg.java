package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Creator for PlaceFilter. Ids 2 and 5 are neither written nor read here, and the version sits at
 * id 1000.
 */
public class zzg implements Parcelable.Creator {

  /**
   * Fields may come in any order, and a repeated id keeps the last value. Absent ids leave 0,
   * false or null.
   */
  public static PlaceFilter zzeO(Parcel parcel)
  {
    int end = com.google.android.gms.common.internal.safeparcel.zza.zzap(parcel);
    int versionCode = 0;
    ArrayList<String> placeIds = null;
    boolean flag = false;
    ArrayList userDataTypes = null;
    ArrayList<Integer> placeTypes = null;
    while (parcel.dataPosition() < end)
    {
      int header = com.google.android.gms.common.internal.safeparcel.zza.zzao(parcel);
      switch (com.google.android.gms.common.internal.safeparcel.zza.zzbM(header))
      {
      default:
        com.google.android.gms.common.internal.safeparcel.zza.zzb(parcel, header);
        break;
      case 1:
        placeTypes = com.google.android.gms.common.internal.safeparcel.zza.zzC(parcel, header);
        break;
      case 1000:
        versionCode = com.google.android.gms.common.internal.safeparcel.zza.zzg(parcel, header);
        break;
      case 3:
        flag = com.google.android.gms.common.internal.safeparcel.zza.zzc(parcel, header);
        break;
      case 4:
        // The raw list holds whatever UserDataType.CREATOR built for each element.
        userDataTypes = com.google.android.gms.common.internal.safeparcel.zza.zzc(parcel, header, UserDataType.CREATOR);
        break;
      case 6:
        placeIds = com.google.android.gms.common.internal.safeparcel.zza.zzD(parcel, header);
      }
    }
    // A read that ran past end throws instead of returning the filter.
    if (parcel.dataPosition() != end)
      throw new com.google.android.gms.common.internal.safeparcel.zza.zza_2("Overread allowed size end=" + end, parcel);
    // The constructor takes its arguments as ids 1000, 1, 3, 6 and 4, which differs from the
    // numeric id order.
    return new PlaceFilter(versionCode, placeTypes, flag, placeIds, userDataTypes);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new PlaceFilter[size];
  }

  // Writes the filter's fields under their safe-parcel ids.
  static void zza$6e88bb52(PlaceFilter filter, Parcel parcel)
  {
    int start = com.google.android.gms.common.internal.safeparcel.zzb.zzaq(parcel);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$62107c48(parcel, 1, filter.zzaFX);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc(parcel, 1000, filter.mVersionCode);
    com.google.android.gms.common.internal.safeparcel.zzb.zza(parcel, 3, filter.zzaGl);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc$62107c48(parcel, 4, filter.zzaGa);
    com.google.android.gms.common.internal.safeparcel.zzb.zzb$62107c48(parcel, 6, filter.zzaFZ);
    com.google.android.gms.common.internal.safeparcel.zzb.zzI(parcel, start);
  }

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    return zzeO(parcel);
  }
}
