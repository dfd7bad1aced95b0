package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Creator for AutocompleteFilter. Id 1 holds a boolean, id 2 an Integer list and id 1000 the
 * version.
 */
public class zzc
  implements Parcelable.Creator
{
  // Writes the filter's fields under their safe-parcel ids.
  static void zza$121d2c51(AutocompleteFilter filter, Parcel parcel)
  {
    int start = com.google.android.gms.common.internal.safeparcel.zzb.zzaq(parcel);
    com.google.android.gms.common.internal.safeparcel.zzb.zza(parcel, 1, filter.zzaFW);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc(parcel, 1000, filter.mVersionCode);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$62107c48(parcel, 2, filter.zzaFX);
    com.google.android.gms.common.internal.safeparcel.zzb.zzI(parcel, start);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new AutocompleteFilter[size];
  }

  /**
   * Static, so it can be called without a creator instance; createFromParcel delegates here.
   * Absent ids leave 0, false and null.
   */
  public static AutocompleteFilter zzeL(Parcel parcel)
  {
    int end = com.google.android.gms.common.internal.safeparcel.zza.zzap(parcel);
    int versionCode = 0;
    ArrayList<Integer> list = null;
    boolean flag = false;
    while (parcel.dataPosition() < end)
    {
      int header = com.google.android.gms.common.internal.safeparcel.zza.zzao(parcel);
      switch (com.google.android.gms.common.internal.safeparcel.zza.zzbM(header))
      {
      default:
        com.google.android.gms.common.internal.safeparcel.zza.zzb(parcel, header);
        break;
      case 1:
        flag = com.google.android.gms.common.internal.safeparcel.zza.zzc(parcel, header);
        break;
      case 1000:
        versionCode = com.google.android.gms.common.internal.safeparcel.zza.zzg(parcel, header);
        break;
      case 2:
        list = com.google.android.gms.common.internal.safeparcel.zza.zzC(parcel, header);
      }
    }
    // Reading must end exactly at end; running past it throws instead of returning a partial
    // filter.
    if (parcel.dataPosition() != end)
      throw new com.google.android.gms.common.internal.safeparcel.zza.zza_2("Overread allowed size end=" + end, parcel);
    return new AutocompleteFilter(versionCode, flag, list);
  }

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    return zzeL(parcel);
  }
}
