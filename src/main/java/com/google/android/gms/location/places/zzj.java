/*
 * Converts PlaceReport to and from a Parcel. zza writes the version and three strings, and
 * createFromParcel reads them back by id until the object's end and then builds the report. Unlike
 * the other creators here, the version sits under id 1, not 1000, with the place id, tag and
 * source under ids 2 to 4.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class zzj
  implements Parcelable.Creator
{
  @Override
  public Object createFromParcel(Parcel parcel)
  {
    // Each of the three strings stays null if its id is missing, and the report is built with that
    // null.
    String source = null;
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    String tag = null;
    String placeId = null;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1:
        versionCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 2:
        placeId = SafeParcelReader.createString(parcel, header);
        break;
      case 3:
        tag = SafeParcelReader.createString(parcel, header);
        break;
      case 4:
        source = SafeParcelReader.createString(parcel, header);
      }
    }
    // A read that ran beyond end throws here, so no report is built from misread fields.
    if (parcel.dataPosition() != end)
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    return new PlaceReport(versionCode, placeId, tag, source);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new PlaceReport[size];
  }

  // Writes the report's fields under their safe-parcel ids.
  static void zza(PlaceReport report, Parcel parcel)
  {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, report.mVersionCode);
    SafeParcelWriter.writeString(parcel, 2, report.zzaGt, false);
    SafeParcelWriter.writeString(parcel, 3, report.mTag, false);
    SafeParcelWriter.writeString(parcel, 4, report.zzaGu, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }
}
