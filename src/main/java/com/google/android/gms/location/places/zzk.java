package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

public class zzk implements Parcelable.Creator {
    static void zza(PlaceRequest placeRequest, Parcel parcel, int flags) {
        int headerStart = zzb.zzaq(parcel);
        zzb.zzc(parcel, 1000, placeRequest.mVersionCode);
        zzb.zza$377a007(parcel, 2, placeRequest.zzaGw, flags);
        zzb.zza(parcel, 3, placeRequest.zzaEE);
        zzb.zzc(parcel, 4, placeRequest.mPriority);
        zzb.zza(parcel, 5, placeRequest.zzaEj);
        zzb.zzI(parcel, headerStart);
    }

    @Override
    public Object[] newArray(int size) {
        return new PlaceRequest[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        long expirationTime = Long.MAX_VALUE;
        int end = zza.zzap(parcel);
        long interval = PlaceRequest.zzaGv;
        int priority = 102;
        PlaceFilter placeFilter = null;
        int versionCode = 0;
        // Reads each field by its id until the object's end; unknown ids are skipped
        readLoop : while (parcel.dataPosition() < end) {
            int header = zza.zzao(parcel);
            switch (zza.zzbM(header)) {
                default: {
                    zza.zzb(parcel, header);
                    continue readLoop;
                }
                case 1000: {
                    versionCode = zza.zzg(parcel, header);
                    continue readLoop;
                }
                case 2: {
                    placeFilter = zza.zza(parcel, header, PlaceFilter.CREATOR);
                    continue readLoop;
                }
                case 3: {
                    interval = zza.zzi(parcel, header);
                    continue readLoop;
                }
                case 4: {
                    priority = zza.zzg(parcel, header);
                    continue readLoop;
                }
                case 5: 
            }
            expirationTime = zza.zzi(parcel, header);
        }
        if (parcel.dataPosition() != end) {
            throw new zza.zza_2("Overread allowed size end=" + end, parcel);
        }
        return new PlaceRequest(versionCode, placeFilter, interval, priority, expirationTime);
    }
}
