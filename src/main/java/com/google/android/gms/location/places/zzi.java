package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.BitmapTeleporter;

/**
 * Creator for PlacePhotoResult. Id 1 holds the Status, id 2 the BitmapTeleporter and id 1000 the
 * version.
 */
public class zzi implements Parcelable.Creator {
  @Override
  public Object[] newArray(int size)
  {
    return new PlacePhotoResult[size];
  }

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    int end = com.google.android.gms.common.internal.safeparcel.zza.zzap(parcel);
    int versionCode = 0;
    BitmapTeleporter bitmapTeleporter = null;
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
        bitmapTeleporter = com.google.android.gms.common.internal.safeparcel.zza.zza(parcel, header, BitmapTeleporter.CREATOR);
      }
    }
    // A read that ran past end throws instead of returning the result.
    if (parcel.dataPosition() != end)
      throw new com.google.android.gms.common.internal.safeparcel.zza.zza_2("Overread allowed size end=" + end, parcel);
    // A missing status or bitmap teleporter reaches the constructor as null.
    return new PlacePhotoResult(versionCode, status, bitmapTeleporter);
  }

  // Writes the result's fields under their safe-parcel ids.
  static void zza(PlacePhotoResult result, Parcel parcel, int flags)
  {
    int start = com.google.android.gms.common.internal.safeparcel.zzb.zzaq(parcel);
    // The status is taken from getStatus(), and the reader rebuilds it with Status.CREATOR under
    // the same id 1.
    com.google.android.gms.common.internal.safeparcel.zzb.zza$377a007(parcel, 1, result.getStatus(), flags);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc(parcel, 1000, result.mVersionCode);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$377a007(parcel, 2, result.zzaGs, flags);
    com.google.android.gms.common.internal.safeparcel.zzb.zzI(parcel, start);
  }
}
