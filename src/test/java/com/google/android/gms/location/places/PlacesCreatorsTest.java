/*
 * Checks the Places parcel writers against the creators that read them, using Robolectric so that
 * a real Parcel can be written, rewound and read. Each round trip takes a fresh Parcel, writes one
 * object through its writer class, rewinds to position 0 and reads the object back. The read goes
 * through the type's CREATOR or the writer's own read method. Fields are compared as one list, so
 * a mismatch shows every value at once. A second test hand-builds SafeParcel bytes to check that
 * unknown ids are skipped, absent ids keep their defaults and an over-long body is rejected. A
 * third test checks that zzf hands each result to the callback it was built with.
 */
package com.google.android.gms.location.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.BitmapTeleporter;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The first commit's Places parcel creators zzb..zzm: round trips, skipping, over-read, zzf. */
@RunWith(RobolectricTestRunner.class)
public class PlacesCreatorsTest {

    /**
     * Reading starts wherever the last write left the position, so every read goes through this.
     * Returning the parcel lets the call sit inline, and it lets one parcel be read again by
     * several creators.
     */
    private static Parcel rewind(Parcel parcel) {
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * Wraps the values in one list so that a single assertEquals compares a whole object.
     * Primitives are boxed, so 55.5 must match a Double and 1234L a Long, not an Integer.
     */
    private static List<Object> fields(Object... values) {
        return Arrays.asList(values);
    }

    @Test
    public void eachCreatorReadsBackWhatItsWriterWrote() {
        // The null entry checks that a null element inside a list of UserDataType comes back as
        // null at index 1.
        List<UserDataType> types = Arrays.asList(new UserDataType(1, "home", 7), null);
        Uri site = Uri.parse("http://x.dk");
        Parcel p = Parcel.obtain();
        // The object is written through zzb.zza but read through AddPlaceRequest.CREATOR, so this
        // passes only if both agree on every field id and type.
        zzb.zza(new AddPlaceRequest(2, "Home", new LatLng(55.5, 12.25),
                "Street 1", Arrays.asList(3, 5), "+4512345678", site), p, 0);
        AddPlaceRequest add = (AddPlaceRequest) AddPlaceRequest.CREATOR.createFromParcel(rewind(p));
        assertEquals(fields(2, "Home", 55.5, 12.25, "Street 1", Arrays.asList(3, 5), "+4512345678", site),
                fields(add.mVersionCode, add.mName, add.zzaFS.latitude, add.zzaFS.longitude, add.zzapU,
                        add.zzaFT, add.zzaFU, add.zzaFV));

        p = Parcel.obtain();
        zzc.zza(new AutocompleteFilter(3, true, Arrays.asList(8)), p);
        // Here zzc both writes and reads, so this checks that zzc's two halves agree with each
        // other.
        AutocompleteFilter auto = zzc.zzeL(rewind(p));
        assertEquals(fields(3, true, Arrays.asList(8)), fields(auto.mVersionCode, auto.zzaFW, auto.zzaFX));

        // The same filter feeds the direct round trip and the copy nested inside PlaceRequest, so
        // assertPlaceFilter checks both against one set of values.
        PlaceFilter filter = new PlaceFilter(5, Arrays.asList(1, 2), true, Arrays.asList("idA", "idB"), types);
        p = Parcel.obtain();
        zzg.zza(filter, p);
        assertPlaceFilter(zzg.zzeO(rewind(p)));

        p = Parcel.obtain();
        // 98765432100L is beyond the int range, so a long field read back as an int would lose its
        // top bits and fail the comparison.
        zzk.zza(new PlaceRequest(6, filter, 1234L, 100, 98765432100L), p, 0);
        PlaceRequest req = (PlaceRequest) PlaceRequest.CREATOR.createFromParcel(rewind(p));
        assertEquals(fields(6, 1234L, 100, 98765432100L), fields(req.mVersionCode, req.zzaEE, req.mPriority, req.zzaEj));
        assertPlaceFilter(req.zzaGw);

        NearbyAlertFilter nearby = new NearbyAlertFilter(7, Arrays.asList("p1"), Arrays.asList(4), types);
        p = Parcel.obtain();
        // The null fourth argument sits among fields that are written. The values 2, true and 3
        // still read back after it, which shows the null slot did not shift the fields that
        // follow.
        zze.zza(new NearbyAlertRequest(8, 1, 2, null, nearby, true, 3), p, 0);
        NearbyAlertRequest alert = zze.zzeN(rewind(p));
        assertEquals(fields(8, 1, 2, true, 3), fields(alert.mVersionCode, alert.zzaEi, alert.zzaGd, alert.zzaGg, alert.zzaGh));
        NearbyAlertFilter nf = alert.zzaGf; // read through zzd
        assertEquals(fields(7, Arrays.asList("p1"), Arrays.asList(4), "home", null),
                fields(nf.mVersionCode, nf.zzaFZ, nf.zzaFX, nf.zzaGa.get(0).zzGq, nf.zzaGa.get(1)));

        p = Parcel.obtain();
        // Only the non-null state of the DataHolder is checked, because its contents take no part
        // in the comparison.
        zzh.zza(new PlacePhotoMetadataResult(9, new Status(15), new DataHolder()), p, 0);
        PlacePhotoMetadataResult meta = (PlacePhotoMetadataResult) PlacePhotoMetadataResult.CREATOR.createFromParcel(rewind(p));
        assertEquals(fields(9, 15, true), fields(meta.mVersionCode, meta.getStatus().getStatusCode(), meta.zzaGq != null));

        p = Parcel.obtain();
        zzi.zza(new PlacePhotoResult(10, new Status(16), new BitmapTeleporter()), p, 0);
        PlacePhotoResult photo = (PlacePhotoResult) PlacePhotoResult.CREATOR.createFromParcel(rewind(p));
        assertEquals(fields(10, 16, true), fields(photo.mVersionCode, photo.getStatus().getStatusCode(), photo.zzaGs != null));

        p = Parcel.obtain();
        zzj.zza(new PlaceReport(11, "place", "tag", "src"), p);
        PlaceReport report = (PlaceReport) PlaceReport.CREATOR.createFromParcel(rewind(p));
        assertEquals(fields(11, "place", "tag", "src"), fields(report.mVersionCode, report.zzaGt, report.mTag, report.zzaGu));
    }

    /**
     * Checks the fixed values of the filter built in the first test, whichever parcel it was read
     * from. Index 1 of zzaGa must still be null.
     */
    private static void assertPlaceFilter(PlaceFilter f) {
        // The UserDataType list goes through zzm.
        assertEquals(fields(5, Arrays.asList(1, 2), true, Arrays.asList("idA", "idB"), 1, "home", 7, null),
                fields(f.mVersionCode, f.zzaFX, f.zzaGl, f.zzaFZ, f.zzaGa.get(0).mVersionCode,
                        f.zzaGa.get(0).zzGq, f.zzaGa.get(0).zzaGM, f.zzaGa.get(1)));
    }

    @Test
    public void unknownIdsAreSkippedAbsentIdsKeepDefaultsAndOverReadIsRejected() {
        // An object holding only an unknown id 77 and then the version under 1000.
        Parcel p = Parcel.obtain();
        // beginObjectHeader returns the position where the body starts. finishObjectHeader fills
        // in the size from the current position, so fields must be written between the two calls.
        int start = SafeParcelWriter.beginObjectHeader(p);
        SafeParcelWriter.writeString(p, 77, "unknown field", false);
        SafeParcelWriter.writeInt(p, 1000, 12);
        SafeParcelWriter.finishObjectHeader(p, start);

        // The PlaceRequest reader must skip id 77 by its written size to reach the version at
        // 1000. Fields that were never written keep the creator's starting values: zzaGv, 102,
        // Long.MAX_VALUE and null.
        PlaceRequest req = (PlaceRequest) PlaceRequest.CREATOR.createFromParcel(rewind(p));
        assertEquals(12, req.mVersionCode);
        assertEquals(PlaceRequest.zzaGv, req.zzaEE);
        assertEquals(102, req.mPriority);
        assertEquals(Long.MAX_VALUE, req.zzaEj);
        assertNull(req.zzaGw);

        // The same bytes are rewound and read as a NearbyAlertRequest. It must also skip 77, and
        // it shows its own defaults of -1 and false.
        NearbyAlertRequest alert = zze.zzeN(rewind(p));
        assertEquals(12, alert.mVersionCode);
        assertEquals(-1, alert.zzaGd);
        assertFalse(alert.zzaGg);


        // The object claims 4 body bytes but its one int field takes 8: every creator must throw.
        Parcel bad = Parcel.obtain();
        // An int field takes a 4-byte header plus a 4-byte value, so the real body is 8 bytes. The
        // header is never finished here.
        int bodyStart = SafeParcelWriter.beginObjectHeader(bad);
        SafeParcelWriter.writeInt(bad, 1000, 1);
        // The int just before the body start holds the size. Overwriting it with 4 makes the
        // object claim half its length, so reading the 8-byte field runs past the claimed end.
        bad.setDataPosition(bodyStart - 4); // the size slot
        bad.writeInt(4);
        Parcelable.Creator<?>[] creators = {AddPlaceRequest.CREATOR, AutocompleteFilter.CREATOR,
                NearbyAlertFilter.CREATOR, NearbyAlertRequest.CREATOR, PlaceFilter.CREATOR,
                PlacePhotoMetadataResult.CREATOR, PlacePhotoResult.CREATOR, PlaceReport.CREATOR,
                PlaceRequest.CREATOR, UserDataType.CREATOR};
        for (Parcelable.Creator<?> creator : creators) {
            try {
                // The same bad bytes are rewound for each creator. Each one must fail on the first
                // field, before anything specific to its type is read.
                creator.createFromParcel(rewind(bad));
                fail(creator.getClass().getSimpleName() + " accepted an over-read");
            } catch (SafeParcelReader.ParseException expected) {
                // The message prefix alone tells the over-read failure apart from other
                // ParseException causes.
                assertTrue(expected.getMessage().startsWith("Overread allowed size"));
            }
        }
    }

    @Test
    public void zzfHandsResultsToTheCallbackItWasBuiltWith() throws Exception {
        // Slot 0 records what the photo callback receives and slot 1 what the metadata callback
        // receives. A result routed to the wrong callback leaves a null or swaps the two.
        final Result[] got = new Result[2];
        zzf.zza photoCallback = new zzf.zza() {
            @Override
            public void zzb(Result result) {
                got[0] = result;
            }
        };
        zzf.zzb metaCallback = new zzf.zzb() {
            @Override
            public void zzb(Result result) {
                got[1] = result;
            }
        };
        PlacePhotoResult photo = new PlacePhotoResult(new Status(0));
        PlacePhotoMetadataResult meta = new PlacePhotoMetadataResult(new Status(0));
        // Each zzf gets one callback and one result. assertSame then shows that the very instance
        // was handed on.
        new zzf(photoCallback).zza(photo);
        new zzf(metaCallback).zza(meta);
        assertSame(photo, got[0]);
        assertSame(meta, got[1]);

        // A failure status becomes a result of the callback's own kind.
        assertEquals(13, ((PlacePhotoResult) photoCallback.zzb(new Status(13))).getStatus().getStatusCode());
        // The cast throws ClassCastException if the callback builds the wrong kind of result, so
        // the cast is part of the check.
        assertEquals(14, ((PlacePhotoMetadataResult) metaCallback.zzb(new Status(14))).getStatus().getStatusCode());
    }
}
