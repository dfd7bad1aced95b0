// Stand-in for Google Play services' GoogleApiClient: the handle that API calls are made
// through. There is no Play services process to connect to; it keeps the Context and the APIs
// it was built with, and the stand-in APIs answer from the phone itself.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    private final Context context;
    private final List<Api> apis;

    private GoogleApiClient(Context context, List<Api> apis) {
        this.context = context;
        this.apis = apis;
    }

    public Context getContext() {
        return context;
    }

    public boolean hasApi(Api api) {
        return apis.contains(api);
    }

    // Nothing to connect to; calls made through this client work without it.
    public void connect() {
    }

    /**
     * Empty here, like connect; the real client closes its connection to Play services.
     */
    public void disconnect() {
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, new ArrayList<Api>(apis));
        }
    }
}
