/*
 * Converts PlaceFilter to and from a Parcel. zza writes place types (1), a boolean (3), a
 * UserDataType list (4), place ids (6) and the version (1000), and zzeO reads them back by id
 * until the object's end. createFromParcel only delegates to zzeO. Ids 2 and 5 are neither written
 * nor read, so a parcel carrying them has those fields skipped.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public class zzg implements Parcelable.Creator {

  public static PlaceFilter zzeO(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    ArrayList<String> placeIds = null;
    boolean flag = false;
    // A raw list that createTypedList fills with UserDataType objects; like the other locals, it
    // stays null when its id is missing.
    ArrayList userDataTypes = null;
    ArrayList<Integer> placeTypes = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1:
        placeTypes = SafeParcelReader.createIntegerList(parcel, header);
        break;
      case 1000:
        versionCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 3:
        flag = SafeParcelReader.readBoolean(parcel, header);
        break;
      case 4:
        userDataTypes = SafeParcelReader.createTypedList(parcel, header, UserDataType.CREATOR);
        break;
      case 6:
        placeIds = SafeParcelReader.createStringList(parcel, header);
      }
    }
    // Any read that overran end fails here instead of building a filter.
    if (parcel.dataPosition() != end)
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    // The constructor order differs from id order: types (1), flag (3), ids (6), then user data
    // types (4).
    return new PlaceFilter(versionCode, placeTypes, flag, placeIds, userDataTypes);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new PlaceFilter[size];
  }

  // Writes the filter's fields under their safe-parcel ids.
  static void zza(PlaceFilter filter, Parcel parcel)
  {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeIntegerList(parcel, 1, filter.zzaFX, false);
    SafeParcelWriter.writeInt(parcel, 1000, filter.mVersionCode);
    SafeParcelWriter.writeBoolean(parcel, 3, filter.zzaGl);
    SafeParcelWriter.writeTypedList(parcel, 4, filter.zzaGa, false);
    SafeParcelWriter.writeStringList(parcel, 6, filter.zzaFZ, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    return zzeO(parcel);
  }
}
