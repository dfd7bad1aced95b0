// Stand-in for Play services' internal Places photo callback: receives a photo metadata result
// or a photo result; zzh.zza is the base class callbacks extend.
package com.google.android.gms.location.places.internal;

import android.os.RemoteException;

import com.google.android.gms.location.places.PlacePhotoMetadataResult;
import com.google.android.gms.location.places.PlacePhotoResult;

public interface zzh {
  void zza(PlacePhotoMetadataResult result) throws RemoteException;

  void zza(PlacePhotoResult result) throws RemoteException;

  /** Base class for photo callbacks. */
  abstract class zza implements zzh {
    @Override
    public abstract void zza(PlacePhotoMetadataResult result) throws RemoteException;

    @Override
    public abstract void zza(PlacePhotoResult result) throws RemoteException;
  }
}
