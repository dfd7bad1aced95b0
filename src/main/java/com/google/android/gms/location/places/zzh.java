/*
 * Converts PlacePhotoMetadataResult to and from a Parcel. zza writes the result's Status (1), its
 * DataHolder (2) and the version (1000). createFromParcel reads them back by id up to the object's
 * end and then calls the three-argument constructor. Both nested objects are rebuilt through their
 * own CREATORs.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class zzh implements Parcelable.Creator {
  @Override
  public Object[] newArray(int size)
  {
    return new PlacePhotoMetadataResult[size];
  }

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    // Both stay null if their ids are missing, and the result is still built with them.
    DataHolder dataHolder = null;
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
        dataHolder = SafeParcelReader.createParcelable(parcel, header, DataHolder.CREATOR);
      }
    }
    // A position past end means a nested object read more bytes than its header allowed.
    if (parcel.dataPosition() != end)
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    return new PlacePhotoMetadataResult(versionCode, status, dataHolder);
  }

  // Writes the result's fields under their safe-parcel ids.
  static void zza(PlacePhotoMetadataResult result, Parcel parcel, int flags)
  {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    // Status is read through getStatus(), while the data holder is read straight from zzaGq.
    SafeParcelWriter.writeParcelable(parcel, 1, result.getStatus(), flags, false);
    SafeParcelWriter.writeInt(parcel, 1000, result.mVersionCode);
    SafeParcelWriter.writeParcelable(parcel, 2, result.zzaGq, flags, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
