// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): holds the options
// given to each API (the sign-in options of Auth.GOOGLE_SIGN_IN_API) and whether it is connected.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    private final Map<Api<?>, Object> options;
    private boolean connected;

    GoogleApiClient(Map<Api<?>, Object> options) {
        this.options = options;
    }

    public Object getOptions(Api<?> api) {
        return options.get(api);
    }

    /**
     * Connects at once with no callbacks; Play services connects asynchronously.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public static final class Builder {
        private final Map<Api<?>, Object> options = new HashMap<Api<?>, Object>();

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O apiOptions) {
            options.put(api, apiOptions);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(options);
        }
    }
}
