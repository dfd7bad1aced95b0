/*
 * Converts NearbyAlertFilter to and from a Parcel. zza writes place ids (1), place types (2), a
 * typed list of UserDataType (3) and the version (1000). createFromParcel reads them back by id up
 * to the object's end and then builds the filter. Unknown ids are skipped, and any missing list
 * stays null.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public class zzd implements Parcelable.Creator {

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Declared as a raw ArrayList; createTypedList fills it with objects built by
    // UserDataType.CREATOR.
    ArrayList userDataTypes = null;
    ArrayList<Integer> placeTypes = null;
    ArrayList<String> placeIds = null;
    int versionCode = 0;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1:
        placeIds = SafeParcelReader.createStringList(parcel, header);
        break;
      case 1000:
        versionCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 2:
        placeTypes = SafeParcelReader.createIntegerList(parcel, header);
        break;
      case 3:
        userDataTypes = SafeParcelReader.createTypedList(parcel, header, UserDataType.CREATOR);
      }
    }
    // Fails when a field read ran past end, so no filter is built from misaligned data.
    if (parcel.dataPosition() != end)
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    return new NearbyAlertFilter(versionCode, placeIds, placeTypes, userDataTypes);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new NearbyAlertFilter[size];
  }

  // Writes the filter's fields under their safe-parcel ids.
  static void zza(NearbyAlertFilter filter, Parcel parcel)
  {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeStringList(parcel, 1, filter.zzaFZ, false);
    SafeParcelWriter.writeInt(parcel, 1000, filter.mVersionCode);
    SafeParcelWriter.writeIntegerList(parcel, 2, filter.zzaFX, false);
    // Each element is written through its own Parcelable code, which the reader's
    // UserDataType.CREATOR must match.
    SafeParcelWriter.writeTypedList(parcel, 3, filter.zzaGa, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
