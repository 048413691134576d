/*
 * Carries an optional api string and turns it into a Bundle. A null api gives an empty Bundle;
 * otherwise the Bundle has the key "api".
 */
package app.client;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TelemetryOptions {
    @Nullable
    private final String api;

    public TelemetryOptions(@Nullable String api) {
        this.api = api;
    }

    @NonNull
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (api != null) bundle.putString("api", api);
        return bundle;
    }
}
