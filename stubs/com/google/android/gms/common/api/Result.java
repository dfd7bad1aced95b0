// Stand-in for Google Play services' Result: anything an API call answers with carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
