/*
 * Converts NearbyAlertRequest to and from a Parcel. zza writes four ints, a boolean and two nested
 * parcelables under ids 1 to 6 and 1000, and zzeN reads them back by id until the object's end.
 * createFromParcel only delegates to zzeN, which is public and static. The nested PlaceFilter and
 * NearbyAlertFilter are rebuilt through their own CREATORs, and the flags given to zza are passed
 * on to their writes.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class zze implements Parcelable.Creator {
  // Writes the request's fields under their safe-parcel ids.
  static void zza(NearbyAlertRequest request, Parcel parcel, int flags)
  {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, request.zzaEi);
    SafeParcelWriter.writeInt(parcel, 1000, request.mVersionCode);
    SafeParcelWriter.writeInt(parcel, 2, request.zzaGd);
    // Field 3 comes from the static NearbyAlertRequest.zzwO() rather than from a field of request.
    SafeParcelWriter.writeParcelable(parcel, 3, NearbyAlertRequest.zzwO(), flags, false);
    SafeParcelWriter.writeParcelable(parcel, 4, request.zzaGf, flags, false);
    SafeParcelWriter.writeBoolean(parcel, 5, request.zzaGg);
    SafeParcelWriter.writeInt(parcel, 6, request.zzaGh);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new NearbyAlertRequest[size];
  }

  public static NearbyAlertRequest zzeN(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int requestType = 0;
    // Unlike the other fields, alertType defaults to -1 rather than 0, so a parcel without id 2
    // yields -1.
    int alertType = -1;
    PlaceFilter placeFilter = null;
    NearbyAlertFilter nearbyAlertFilter = null;
    boolean repeatingPlaceAlertEnabled = false;
    int repeatingPlaceAlertLimit = 0;
    int versionCode = 0;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default:
        // Ids with no case here are stepped over by the size in their header, so the fields after
        // them stay aligned.
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 1000:
        versionCode = SafeParcelReader.readInt(parcel, header);
        break;
      case 1:
        requestType = SafeParcelReader.readInt(parcel, header);
        break;
      case 2:
        alertType = SafeParcelReader.readInt(parcel, header);
        break;
      case 3:
        placeFilter = SafeParcelReader.createParcelable(parcel, header, PlaceFilter.CREATOR);
        break;
      case 4:
        nearbyAlertFilter = SafeParcelReader.createParcelable(parcel, header, NearbyAlertFilter.CREATOR);
        break;
      case 5:
        repeatingPlaceAlertEnabled = SafeParcelReader.readBoolean(parcel, header);
        break;
      case 6:
        repeatingPlaceAlertLimit = SafeParcelReader.readInt(parcel, header);
      }
    }
    // A read that ran beyond end leaves the position past it; for example, end = 200 and position
    // 208 throws instead of building a request.
    if (parcel.dataPosition() != end)
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    return new NearbyAlertRequest(versionCode, requestType, alertType, placeFilter, nearbyAlertFilter, repeatingPlaceAlertEnabled, repeatingPlaceAlertLimit);
  }

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    return zzeN(parcel);
  }
}
