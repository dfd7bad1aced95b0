// Stand-in for Play services' Places API call base: holds zzl.zzb, the pending-call base class
// that receives a result, or builds one from a failure status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class zzl {
  private zzl() {
  }

  /** Base of a pending Places call: receives its result through zzb(Result). */
  public abstract static class zzb {
    private Result zzaGx;

    /** Delivers the call's result; the default keeps it. */
    public void zzb(Result result) {
      this.zzaGx = result;
    }

    /** Builds the result that reports the given (failure) status. */
    protected abstract Result zzb(Status status);
  }
}
