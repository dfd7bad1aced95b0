/*
 * Writes a PlaceRequest into a Parcel as id-tagged fields and rebuilds it from one. zza puts the
 * version code under id 1000 and the filter, interval, priority and expiration under ids 2 to 5.
 * createFromParcel reads fields in whatever order they arrive, dispatching on each field's id, so
 * the ids on both sides must stay in step. Any field that is not present keeps its default.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class zzk implements Parcelable.Creator {
    static void zza(PlaceRequest placeRequest, Parcel parcel, int flags) {
        // beginObjectHeader returns the header's position, and finishObjectHeader fills in the
        // object's total size there once all the fields are written.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1000, placeRequest.mVersionCode);
        // With writeNull set to false, a null filter is left out entirely, and the reader then
        // keeps its null default.
        SafeParcelWriter.writeParcelable(parcel, 2, placeRequest.zzaGw, flags, false);
        SafeParcelWriter.writeLong(parcel, 3, placeRequest.zzaEE);
        SafeParcelWriter.writeInt(parcel, 4, placeRequest.mPriority);
        SafeParcelWriter.writeLong(parcel, 5, placeRequest.zzaEj);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    @Override
    public Object[] newArray(int size) {
        return new PlaceRequest[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        // These are the values used when a field is missing: expiration Long.MAX_VALUE, interval
        // PlaceRequest.zzaGv, priority 102, no filter and version 0.
        long expirationTime = Long.MAX_VALUE;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        long interval = PlaceRequest.zzaGv;
        int priority = 102;
        PlaceFilter placeFilter = null;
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
                case 2: {
                    placeFilter = SafeParcelReader.createParcelable(parcel, header, PlaceFilter.CREATOR);
                    continue readLoop;
                }
                case 3: {
                    interval = SafeParcelReader.readLong(parcel, header);
                    continue readLoop;
                }
                case 4: {
                    priority = SafeParcelReader.readInt(parcel, header);
                    continue readLoop;
                }
                // Unlike the other cases, id 5 does not continue the loop; it drops out of the
                // switch to the expiration read below.
                case 5: 
            }
            expirationTime = SafeParcelReader.readLong(parcel, header);
        }
        // The position must land exactly on end; a field whose length runs past the object's size
        // leaves the position beyond end, and that fails here.
        if (parcel.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
        }
        return new PlaceRequest(versionCode, placeFilter, interval, priority, expirationTime);
    }
}
