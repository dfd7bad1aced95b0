package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for PlaceReport. Unlike the other creators here, the version sits at id 1, not 1000, and
 * the writer and reader must both keep it there.
 */
public class zzj
  implements Parcelable.Creator
{
  @Override
  public Object createFromParcel(Parcel parcel)
  {
    // Declaring source before end changes nothing; each of the three strings stays null if its id
    // is absent.
    String source = null;
    int end = com.google.android.gms.common.internal.safeparcel.zza.zzap(parcel);
    int versionCode = 0;
    String tag = null;
    String placeId = null;
    while (parcel.dataPosition() < end)
    {
      int header = com.google.android.gms.common.internal.safeparcel.zza.zzao(parcel);
      switch (com.google.android.gms.common.internal.safeparcel.zza.zzbM(header))
      {
      default:
        com.google.android.gms.common.internal.safeparcel.zza.zzb(parcel, header);
        break;
      case 1:
        versionCode = com.google.android.gms.common.internal.safeparcel.zza.zzg(parcel, header);
        break;
      case 2:
        placeId = com.google.android.gms.common.internal.safeparcel.zza.zzp(parcel, header);
        break;
      case 3:
        tag = com.google.android.gms.common.internal.safeparcel.zza.zzp(parcel, header);
        break;
      case 4:
        source = com.google.android.gms.common.internal.safeparcel.zza.zzp(parcel, header);
      }
    }
    // A read that ran past end throws instead of returning the report.
    if (parcel.dataPosition() != end)
      throw new com.google.android.gms.common.internal.safeparcel.zza.zza_2("Overread allowed size end=" + end, parcel);
    // The arguments follow id order 1 to 4: version, place id, tag, source.
    return new PlaceReport(versionCode, placeId, tag, source);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new PlaceReport[size];
  }

  // Writes the report's fields under their safe-parcel ids.
  static void zza$486e8772(PlaceReport report, Parcel parcel)
  {
    int start = com.google.android.gms.common.internal.safeparcel.zzb.zzaq(parcel);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc(parcel, 1, report.mVersionCode);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$2cfb68bf(parcel, 2, report.zzaGt);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$2cfb68bf(parcel, 3, report.mTag);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$2cfb68bf(parcel, 4, report.zzaGu);
    com.google.android.gms.common.internal.safeparcel.zzb.zzI(parcel, start);
  }
}
