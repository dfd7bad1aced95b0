package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

public class zzm implements Parcelable.Creator {
    @Override
    public Object[] newArray(int size) {
        return new UserDataType[size];
    }

    static void zza$90649e0(UserDataType userDataType, Parcel parcel) {
        int headerStart = zzb.zzaq(parcel);
        zzb.zza$2cfb68bf(parcel, 1, userDataType.zzGq);
        zzb.zzc(parcel, 1000, userDataType.mVersionCode);
        zzb.zzc(parcel, 2, userDataType.zzaGM);
        zzb.zzI(parcel, headerStart);
    }

    public static UserDataType zzeT(Parcel parcel) {
        int typeId = 0;
        int end = zza.zzap(parcel);
        String typeName = null;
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
                case 1: {
                    typeName = zza.zzp(parcel, header);
                    continue readLoop;
                }
                case 2: 
            }
            typeId = zza.zzg(parcel, header);
        }
        if (parcel.dataPosition() != end) {
            throw new zza.zza_2("Overread allowed size end=" + end, parcel);
        }
        return new UserDataType(versionCode, typeName, typeId);
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return zzm.zzeT(parcel);
    }
}
