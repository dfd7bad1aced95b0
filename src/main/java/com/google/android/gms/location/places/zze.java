package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for NearbyAlertRequest, with fields under ids 1 to 6 and 1000.
 */
public class zze implements Parcelable.Creator {
  // Writes the request's fields under their safe-parcel ids.
  static void zza(NearbyAlertRequest request, Parcel parcel, int flags)
  {
    int start = com.google.android.gms.common.internal.safeparcel.zzb.zzaq(parcel);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc(parcel, 1, request.zzaEi);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc(parcel, 1000, request.mVersionCode);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc(parcel, 2, request.zzaGd);
    // Id 3 is filled from the static NearbyAlertRequest.zzwO(), not from a field of request.
    com.google.android.gms.common.internal.safeparcel.zzb.zza$377a007(parcel, 3, NearbyAlertRequest.zzwO(), flags);
    com.google.android.gms.common.internal.safeparcel.zzb.zza$377a007(parcel, 4, request.zzaGf, flags);
    com.google.android.gms.common.internal.safeparcel.zzb.zza(parcel, 5, request.zzaGg);
    com.google.android.gms.common.internal.safeparcel.zzb.zzc(parcel, 6, request.zzaGh);
    com.google.android.gms.common.internal.safeparcel.zzb.zzI(parcel, start);
  }

  @Override
  public Object[] newArray(int size)
  {
    return new NearbyAlertRequest[size];
  }

  public static NearbyAlertRequest zzeN(Parcel parcel)
  {
    int end = com.google.android.gms.common.internal.safeparcel.zza.zzap(parcel);
    int requestType = 0;
    // alertType starts at -1, so a parcel without id 2 yields -1, while the other absent ints stay
    // 0.
    int alertType = -1;
    PlaceFilter placeFilter = null;
    NearbyAlertFilter nearbyAlertFilter = null;
    // An absent id 5 leaves this false, and an absent id 6 leaves the limit at 0.
    boolean repeatingPlaceAlertEnabled = false;
    int repeatingPlaceAlertLimit = 0;
    int versionCode = 0;
    while (parcel.dataPosition() < end)
    {
      int header = com.google.android.gms.common.internal.safeparcel.zza.zzao(parcel);
      switch (com.google.android.gms.common.internal.safeparcel.zza.zzbM(header))
      {
      default:
        com.google.android.gms.common.internal.safeparcel.zza.zzb(parcel, header);
        break;
      case 1000:
        versionCode = com.google.android.gms.common.internal.safeparcel.zza.zzg(parcel, header);
        break;
      case 1:
        requestType = com.google.android.gms.common.internal.safeparcel.zza.zzg(parcel, header);
        break;
      case 2:
        alertType = com.google.android.gms.common.internal.safeparcel.zza.zzg(parcel, header);
        break;
      case 3:
        placeFilter = com.google.android.gms.common.internal.safeparcel.zza.zza(parcel, header, PlaceFilter.CREATOR);
        break;
      case 4:
        nearbyAlertFilter = com.google.android.gms.common.internal.safeparcel.zza.zza(parcel, header, NearbyAlertFilter.CREATOR);
        break;
      case 5:
        repeatingPlaceAlertEnabled = com.google.android.gms.common.internal.safeparcel.zza.zzc(parcel, header);
        break;
      case 6:
        repeatingPlaceAlertLimit = com.google.android.gms.common.internal.safeparcel.zza.zzg(parcel, header);
      }
    }
    // A read that ran past end throws instead of building the request.
    if (parcel.dataPosition() != end)
      throw new com.google.android.gms.common.internal.safeparcel.zza.zza_2("Overread allowed size end=" + end, parcel);
    // The arguments follow id order 1000 and then 1 to 6.
    return new NearbyAlertRequest(versionCode, requestType, alertType, placeFilter, nearbyAlertFilter, repeatingPlaceAlertEnabled, repeatingPlaceAlertLimit);
  }

  @Override
  public Object createFromParcel(Parcel parcel)
  {
    return zzeN(parcel);
  }
}
