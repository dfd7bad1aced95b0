/*
 * Converts AutocompleteFilter to and from a Parcel. zza writes a boolean under id 1, the version
 * under 1000 and an integer list under 2, and zzeL reads them back by id until the object's end.
 * createFromParcel only delegates to zzeL, which is public and static.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public class zzc
  implements Parcelable.Creator
{
  // Writes the filter's fields under their safe-parcel ids.
  static void zza(AutocompleteFilter filter, Parcel parcel)
  {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeBoolean(parcel, 1, filter.zzaFW);
    SafeParcelWriter.writeInt(parcel, 1000, filter.mVersionCode);
    SafeParcelWriter.writeIntegerList(parcel, 2, filter.zzaFX, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new AutocompleteFilter[size];
  }

  public static AutocompleteFilter zzeL(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    ArrayList<Integer> list = null;
    // Stays false, and list stays null, when the parcel lacks id 1 or id 2.
    boolean flag = false;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1:
        flag = SafeParcelReader.readBoolean(parcel, header);
        break;
      case 1000:
        versionCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 2:
        list = SafeParcelReader.createIntegerList(parcel, header);
      }
    }
    // The position must land exactly on end; reading past it means a field's size did not match
    // its content, so the parse fails.
    if (parcel.dataPosition() != end)
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    return new AutocompleteFilter(versionCode, flag, list);
  }

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    return zzeL(parcel);
  }
}
