/*
 * Converts AddPlaceRequest to and from a Parcel in the safe-parcel format. zza writes each field
 * behind an id-tagged header inside one object header. createFromParcel walks those headers up to
 * the object's end, stores each value by its id, and then calls the constructor. Reading matches
 * by id, so the write order and the case order need not agree.
 */
package com.google.android.gms.location.places;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public class zzb implements Parcelable.Creator {
  // Writes the request's fields under their safe-parcel ids.
  static void zza(AddPlaceRequest request, Parcel parcel, int flags)
  {
    // Every field write must sit between this call and finishObjectHeader(parcel, start).
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeString(parcel, 1, request.mName, false);
    SafeParcelWriter.writeInt(parcel, 1000, request.mVersionCode);
    SafeParcelWriter.writeParcelable(parcel, 2, request.zzaFS, flags, false);
    SafeParcelWriter.writeString(parcel, 3, request.zzapU, false);
    SafeParcelWriter.writeIntegerList(parcel, 4, request.zzaFT, false);
    SafeParcelWriter.writeString(parcel, 5, request.zzaFU, false);
    SafeParcelWriter.writeParcelable(parcel, 6, request.zzaFV, flags, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new AddPlaceRequest[size];
  }

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    // Returns the position where this object's data ends, and the loop stops there.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String name = null;
    ArrayList<Integer> list = null;
    Uri uri = null;
    String address = null;
    LatLng latLng = null;
    String phoneNumber = null;
    // Stays 0 if id 1000 is missing, just as the other locals stay null when their ids are absent.
    int versionCode = 0;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default:
        // Ids with no case here are stepped over using the size in their header, so the fields
        // after them still line up.
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1:
        name = SafeParcelReader.createString(parcel, header);
        break;
      case 1000:
        versionCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 2:
        latLng = SafeParcelReader.createParcelable(parcel, header, LatLng.CREATOR);
        break;
      case 3:
        address = SafeParcelReader.createString(parcel, header);
        break;
      case 4:
        list = SafeParcelReader.createIntegerList(parcel, header);
        break;
      case 5:
        phoneNumber = SafeParcelReader.createString(parcel, header);
        break;
      case 6:
        uri = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
      }
    }
    // A field that read past its own size leaves the position beyond end. For example, with end =
    // 120 and the last read stopping at 124, this throws instead of returning a request built from
    // misread data.
    if (parcel.dataPosition() != end)
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    return new AddPlaceRequest(versionCode, name, latLng, address, list, phoneNumber, uri);
  }
}
