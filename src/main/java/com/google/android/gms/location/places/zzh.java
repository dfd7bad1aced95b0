package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

/**
 * Creator for PlacePhotoMetadataResult. Id 1 holds the Status, id 2 the DataHolder and id 1000 the
 * version.
 */
public class zzh implements Parcelable.Creator {
  @Override
  public Object[] newArray(int size)
  {
    return new PlacePhotoMetadataResult[size];
  }

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    int end = com.google.android.gms.common.internal.safeparcel.zza.zzap(parcel);
    int versionCode = 0;
    DataHolder dataHolder = null;
    Status status = null;
    while (parcel.dataPosition() < end)
    {
      int header = com.google.android.gms.common.internal.safeparcel.zza.zzao(parcel);
      switch (com.google.android.gms.common.internal.safeparcel.zza.zzbM(header))
      {
      default:
        com.google.android.gms.common.internal.safeparcel.zza.zzb(parcel, header);
        break;
      case 1:
        status = com.google.android.gms.common.internal.safeparcel.zza.zza(parcel, header, Status.CREATOR);
        break;
      case 1000:
        versionCode = com.google.android.gms.common.internal.safeparcel.zza.zzg(parcel, header);
        break;
      case 2:
        dataHolder = com.google.android.gms.common.internal.safeparcel.zza.zza(parcel, header, DataHolder.CREATOR);
      }
    }
    // A read that ran past end throws instead of returning the result.
    if (parcel.dataPosition() != end)
      throw new com.google.android.gms.common.internal.safeparcel.zza.zza_2("Overread allowed size end=" + end, parcel);
    // A missing status or data holder reaches the constructor as null.
    return new PlacePhotoMetadataResult(versionCode, status, dataHolder);
  }

  // Writes the result's fields under their safe-parcel ids.
  static void zza(PlacePhotoMetadataResult result, Parcel parcel, int flags)
  {
    int start = com.google.android.gms.common.internal.safeparcel.zzb.zzaq(parcel);
    // The status is taken from getStatus(), and the reader rebuilds it with Status.CREATOR under
    // the same id 1.
    com.google.android.gms.common.internal.safeparcel.zzb.zza$377a007(parcel, 1, result.getStatus(), flags);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc(parcel, 1000, result.mVersionCode);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$377a007(parcel, 2, result.zzaGq, flags);
    com.google.android.gms.common.internal.safeparcel.zzb.zzI(parcel, start);
  }
}
