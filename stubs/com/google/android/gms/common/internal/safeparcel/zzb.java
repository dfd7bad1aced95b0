// Stand-in for Play services' safe-parcel writer: writes an object as a framed, self-describing
// block of numbered fields that the reader (zza) in this package can read back and skip through.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Writes safe-parcel objects. Format (shared with {@link zza}):
 * <ul>
 *   <li>object: int {@link #OBJECT_MAGIC}, int byte size of the body, then the body (its fields);</li>
 *   <li>field: int id, int byte size of the payload ({@link #NULL_SIZE} for a null value, with no
 *       payload), then the payload.</li>
 * </ul>
 * Payloads: int and boolean are one int (boolean as 0/1), long is one long, String is
 * {@link Parcel#writeString}, a Parcelable is its own {@code writeToParcel}, an Integer list is
 * int count then one int per element, a String list is int count then one {@code writeString} per
 * element, and a typed list is int count then, per element, int size ({@link #NULL_SIZE} for null)
 * followed by the element's {@code writeToParcel}.
 */
public final class zzb {
  /** First int of every object header. */
  static final int OBJECT_MAGIC = 0x53504F42; // "SPOB"

  /** Size written for a null field value or null typed-list element; no payload follows. */
  static final int NULL_SIZE = -1;

  private zzb() {
  }

  /** Opens an object: writes its header and returns the position of the size slot for zzI. */
  public static int zzaq(Parcel parcel) {
    parcel.writeInt(OBJECT_MAGIC);
    int sizePos = parcel.dataPosition();
    parcel.writeInt(0);
    return sizePos;
  }

  /** Closes the object opened by zzaq, writing the body size into the slot at start. */
  public static void zzI(Parcel parcel, int start) {
    patchSize(parcel, start);
  }

  /** int field. */
  public static void zzc(Parcel parcel, int id, int value) {
    parcel.writeInt(id);
    parcel.writeInt(4);
    parcel.writeInt(value);
  }

  /** boolean field, stored as an int 0 or 1. */
  public static void zza(Parcel parcel, int id, boolean value) {
    parcel.writeInt(id);
    parcel.writeInt(4);
    parcel.writeInt(value ? 1 : 0);
  }

  /** long field. */
  public static void zza(Parcel parcel, int id, long value) {
    parcel.writeInt(id);
    parcel.writeInt(8);
    parcel.writeLong(value);
  }

  /** Nullable String field. */
  public static void zza$2cfb68bf(Parcel parcel, int id, String value) {
    if (value == null) {
      writeNull(parcel, id);
      return;
    }
    int sizePos = openField(parcel, id);
    parcel.writeString(value);
    patchSize(parcel, sizePos);
  }

  /** Nullable Parcelable field, written with the object's own writeToParcel and the given flags. */
  public static void zza$377a007(Parcel parcel, int id, Parcelable value, int flags) {
    if (value == null) {
      writeNull(parcel, id);
      return;
    }
    int sizePos = openField(parcel, id);
    value.writeToParcel(parcel, flags);
    patchSize(parcel, sizePos);
  }

  /** Nullable Integer list field. Null elements are not supported (NullPointerException). */
  public static void zza$62107c48(Parcel parcel, int id, List<Integer> values) {
    if (values == null) {
      writeNull(parcel, id);
      return;
    }
    int sizePos = openField(parcel, id);
    parcel.writeInt(values.size());
    for (Integer value : values) {
      parcel.writeInt(value);
    }
    patchSize(parcel, sizePos);
  }

  /** Nullable String list field; null elements are kept. */
  public static void zzb$62107c48(Parcel parcel, int id, List<String> values) {
    if (values == null) {
      writeNull(parcel, id);
      return;
    }
    int sizePos = openField(parcel, id);
    parcel.writeInt(values.size());
    for (String value : values) {
      parcel.writeString(value);
    }
    patchSize(parcel, sizePos);
  }

  /** Nullable typed list field; each element is framed by its own size, null elements are kept. */
  public static <T extends Parcelable> void zzc$62107c48(Parcel parcel, int id, List<T> values) {
    if (values == null) {
      writeNull(parcel, id);
      return;
    }
    int sizePos = openField(parcel, id);
    parcel.writeInt(values.size());
    for (T value : values) {
      if (value == null) {
        parcel.writeInt(NULL_SIZE);
      } else {
        int elementSizePos = parcel.dataPosition();
        parcel.writeInt(0);
        value.writeToParcel(parcel, 0);
        patchSize(parcel, elementSizePos);
      }
    }
    patchSize(parcel, sizePos);
  }

  private static void writeNull(Parcel parcel, int id) {
    parcel.writeInt(id);
    parcel.writeInt(NULL_SIZE);
  }

  /** Writes the field id and a size placeholder; returns the placeholder's position. */
  private static int openField(Parcel parcel, int id) {
    parcel.writeInt(id);
    int sizePos = parcel.dataPosition();
    parcel.writeInt(0);
    return sizePos;
  }

  /** Fills the size slot at sizePos with the byte count written after it, keeping the position. */
  private static void patchSize(Parcel parcel, int sizePos) {
    int end = parcel.dataPosition();
    parcel.setDataPosition(sizePos);
    parcel.writeInt(end - (sizePos + 4));
    parcel.setDataPosition(end);
  }
}
