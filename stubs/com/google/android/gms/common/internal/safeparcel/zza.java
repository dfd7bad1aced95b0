// Stand-in for Play services' safe-parcel reader: reads back the framed, numbered fields written
// by the writer (zzb) in this package, and lets callers skip fields they do not know.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads safe-parcel objects in the format described on {@link zzb}: an object header of
 * int magic + int body size, then fields of int id + int payload size (-1 for null) + payload.
 * The field "header" handed around by callers is the id int; each field reader then reads the
 * size itself and always leaves the position at the end of the field's payload.
 */
public final class zza {
  private zza() {
  }

  /** Thrown for a malformed parcel: bad header, bad size, or a read past an allowed end. */
  public static class zza_2 extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public zza_2(String message, Parcel parcel) {
      super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
  }

  /** Reads an object header and returns the position where the object's body ends. */
  public static int zzap(Parcel parcel) {
    int magic = parcel.readInt();
    if (magic != zzb.OBJECT_MAGIC) {
      throw new zza_2("Expected object header, got 0x" + Integer.toHexString(magic), parcel);
    }
    int size = parcel.readInt();
    int start = parcel.dataPosition();
    int end = start + size;
    if (size < 0 || end > parcel.dataSize()) {
      throw new zza_2("Size read is invalid start=" + start + " end=" + end, parcel);
    }
    return end;
  }

  /** Reads a field header; the returned int is the field id (see zzbM). */
  public static int zzao(Parcel parcel) {
    return parcel.readInt();
  }

  /** Field id of a header returned by zzao. */
  public static int zzbM(int header) {
    return header;
  }

  /** Skips the field whose header was just read. */
  public static void zzb(Parcel parcel, int header) {
    int size = readSize(parcel, header);
    if (size > 0) {
      parcel.setDataPosition(parcel.dataPosition() + size);
    }
  }

  /** int field. */
  public static int zzg(Parcel parcel, int header) {
    requireSize(parcel, header, 4);
    return parcel.readInt();
  }

  /** boolean field. */
  public static boolean zzc(Parcel parcel, int header) {
    requireSize(parcel, header, 4);
    return parcel.readInt() != 0;
  }

  /** long field. */
  public static long zzi(Parcel parcel, int header) {
    requireSize(parcel, header, 8);
    return parcel.readLong();
  }

  /** Nullable String field. */
  public static String zzp(Parcel parcel, int header) {
    int size = readSize(parcel, header);
    if (size == zzb.NULL_SIZE) {
      return null;
    }
    int start = parcel.dataPosition();
    String value = parcel.readString();
    finish(parcel, header, start, size);
    return value;
  }

  /**
   * Nullable Parcelable field, built by the given creator. The creator is taken raw so that both
   * typed creators and the raw creator classes can be passed; the result type comes from the
   * assignment target.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T> T zza(Parcel parcel, int header, Parcelable.Creator creator) {
    int size = readSize(parcel, header);
    if (size == zzb.NULL_SIZE) {
      return null;
    }
    int start = parcel.dataPosition();
    T value = (T) creator.createFromParcel(parcel);
    finish(parcel, header, start, size);
    return value;
  }

  /** Nullable Integer list field. */
  public static ArrayList<Integer> zzC(Parcel parcel, int header) {
    int size = readSize(parcel, header);
    if (size == zzb.NULL_SIZE) {
      return null;
    }
    int start = parcel.dataPosition();
    int count = readCount(parcel, header, size, 4);
    ArrayList<Integer> values = new ArrayList<Integer>(count);
    for (int i = 0; i < count; i++) {
      values.add(parcel.readInt());
    }
    finish(parcel, header, start, size);
    return values;
  }

  /** Nullable String list field. */
  public static ArrayList<String> zzD(Parcel parcel, int header) {
    int size = readSize(parcel, header);
    if (size == zzb.NULL_SIZE) {
      return null;
    }
    int start = parcel.dataPosition();
    int count = readCount(parcel, header, size, 4);
    ArrayList<String> values = new ArrayList<String>(count);
    for (int i = 0; i < count; i++) {
      values.add(parcel.readString());
    }
    finish(parcel, header, start, size);
    return values;
  }

  /** Nullable typed list field, each element built by the given creator. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T> ArrayList<T> zzc(Parcel parcel, int header, Parcelable.Creator creator) {
    int size = readSize(parcel, header);
    if (size == zzb.NULL_SIZE) {
      return null;
    }
    int start = parcel.dataPosition();
    int end = start + size;
    int count = readCount(parcel, header, size, 4);
    ArrayList<T> values = new ArrayList<T>(count);
    for (int i = 0; i < count; i++) {
      int elementSize = parcel.readInt();
      if (elementSize == zzb.NULL_SIZE) {
        values.add(null);
        continue;
      }
      int elementStart = parcel.dataPosition();
      if (elementSize < 0 || elementStart + elementSize > end) {
        throw new zza_2("Invalid element size " + elementSize + " in field " + header, parcel);
      }
      values.add((T) creator.createFromParcel(parcel));
      finish(parcel, header, elementStart, elementSize);
    }
    finish(parcel, header, start, size);
    return values;
  }

  /** Reads a field's payload size and checks it fits in the parcel; -1 means null. */
  private static int readSize(Parcel parcel, int header) {
    int size = parcel.readInt();
    if (size < zzb.NULL_SIZE || (size > 0 && parcel.dataPosition() + size > parcel.dataSize())) {
      throw new zza_2("Invalid size " + size + " for field " + header, parcel);
    }
    return size;
  }

  private static void requireSize(Parcel parcel, int header, int expected) {
    int size = readSize(parcel, header);
    if (size != expected) {
      throw new zza_2("Expected size " + expected + " got " + size + " for field " + header, parcel);
    }
  }

  /** Reads a list's element count and checks it against the payload size. */
  private static int readCount(Parcel parcel, int header, int size, int minElementSize) {
    int count = parcel.readInt();
    if (count < 0 || (long) count * minElementSize > size - 4L) {
      throw new zza_2("Invalid element count " + count + " for field " + header, parcel);
    }
    return count;
  }

  /** Checks a read stayed within start + size and moves to exactly that position. */
  private static void finish(Parcel parcel, int header, int start, int size) {
    int end = start + size;
    if (parcel.dataPosition() > end) {
      throw new zza_2("Overread allowed size end=" + end + " for field " + header, parcel);
    }
    parcel.setDataPosition(end);
  }
}
