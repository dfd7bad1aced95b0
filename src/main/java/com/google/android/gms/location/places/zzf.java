/*
 * Each instance holds exactly one of two callbacks, chosen by the constructor used, and the other
 * is left null. A metadata result goes to the first callback and a photo result to the second.
 * Inside this class the name zzb refers to the nested zzf.zzb, not to the package's zzb creator.
 * The nested classes turn a Status into a result of the matching type.
 */
package com.google.android.gms.location.places;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

// Hands photo and photo metadata results to the callback it was built with.
public class zzf extends com.google.android.gms.location.places.internal.zzh.zza
{
  private final zzb zzaGi;
  private final zzf.zza zzaGj;

  public zzf(zzb metadataCallback)
  {
    this.zzaGi = metadataCallback;
    this.zzaGj = null;
  }

  public zzf(zzf.zza photoCallback)
  {
    this.zzaGi = null;
    this.zzaGj = photoCallback;
  }

  @Override
  public final void zza(PlacePhotoMetadataResult result)
    throws RemoteException
  {
    this.zzaGi.zzb(result);
  }

  @Override
  public final void zza(PlacePhotoResult result)
    throws RemoteException
  {
    this.zzaGj.zzb(result);
  }

  public static abstract class zzb<A extends Api.zzb> extends zzl.zzb
  {
    @Override
    protected final Result zzb(Status status)
    {
      return new PlacePhotoMetadataResult(status);
    }
  }

  public static abstract class zza<A extends Api.zzb> extends zzl.zzb
  {
    @Override
    protected final Result zzb(Status status)
    {
      return new PlacePhotoResult(status);
    }
  }
}
