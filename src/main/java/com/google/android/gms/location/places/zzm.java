/*
 * Writes a UserDataType into a Parcel as id-tagged fields and reads it back. Id 1 holds the type
 * name, id 2 the type id and id 1000 the version code. zzeT dispatches on each field's id, so the
 * write order does not matter, but the ids must match on both sides. createFromParcel simply
 * delegates to zzeT.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class zzm implements Parcelable.Creator {
    @Override
    public Object[] newArray(int size) {
        return new UserDataType[size];
    }

    static void zza(UserDataType userDataType, Parcel parcel) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // With writeNull set to false, a null name is not written, and the reader's default of
        // null stands.
        SafeParcelWriter.writeString(parcel, 1, userDataType.zzGq, false);
        SafeParcelWriter.writeInt(parcel, 1000, userDataType.mVersionCode);
        SafeParcelWriter.writeInt(parcel, 2, userDataType.zzaGM);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    public static UserDataType zzeT(Parcel parcel) {
        // These are the defaults for absent fields: type id 0, name null, version 0.
        int typeId = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String typeName = null;
        int versionCode = 0;
        // Reads each field by its id until the object's end; unknown ids are skipped
        readLoop : while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue readLoop;
                }
                case 1000: {
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    continue readLoop;
                }
                case 1: {
                    typeName = SafeParcelReader.createString(parcel, header);
                    continue readLoop;
                }
                // Id 2 falls out of the switch to the int read below, while every other id
                // continues the loop.
                case 2: 
            }
            typeId = SafeParcelReader.readInt(parcel, header);
        }
        // Stopping anywhere other than exactly at end means the last field overran the object's
        // declared size, so parsing fails.
        if (parcel.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
        }
        return new UserDataType(versionCode, typeName, typeId);
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        // Sharing zzeT lets static callers parse without going through a Creator instance.
        return zzm.zzeT(parcel);
    }
}
