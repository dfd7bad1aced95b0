/*
 * Converts PlacePhotoResult to and from a Parcel. zza writes the Status (1), a BitmapTeleporter
 * (2) and the version (1000), and createFromParcel reads them back by id until the object's end
 * and then builds the result. The layout matches zzh's, except that id 2 holds a BitmapTeleporter
 * rather than a DataHolder.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.BitmapTeleporter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class zzi implements Parcelable.Creator {
  @Override
  public Object[] newArray(int size)
  {
    return new PlacePhotoResult[size];
  }

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    // Stays null when id 2 is absent, so the result is then built with only a Status.
    BitmapTeleporter bitmapTeleporter = null;
    Status status = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1:
        status = SafeParcelReader.createParcelable(parcel, header, Status.CREATOR);
        break;
      case 1000:
        versionCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 2:
        bitmapTeleporter = SafeParcelReader.createParcelable(parcel, header, BitmapTeleporter.CREATOR);
      }
    }
    // Fails when a read overran end, rather than returning a result from misaligned data.
    if (parcel.dataPosition() != end)
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    return new PlacePhotoResult(versionCode, status, bitmapTeleporter);
  }

  // Writes the result's fields under their safe-parcel ids.
  static void zza(PlacePhotoResult result, Parcel parcel, int flags)
  {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    // The flags are passed on to the nested Status and BitmapTeleporter writes, and the status is
    // taken through getStatus().
    SafeParcelWriter.writeParcelable(parcel, 1, result.getStatus(), flags, false);
    SafeParcelWriter.writeInt(parcel, 1000, result.mVersionCode);
    SafeParcelWriter.writeParcelable(parcel, 2, result.zzaGs, flags, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
