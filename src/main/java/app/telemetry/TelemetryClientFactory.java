/*
 * Builds the connection client for the telemetry API. The options reach buildClient as an untyped
 * object, and are cast back to TelemetryOptions before being passed, with the looper, settings and
 * callbacks, to a new TelemetryServiceClient.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import app.client.TelemetryOptions;
import app.error.ClientApi;

final class TelemetryClientFactory extends ClientApi.ClientBuilder {
    @Override
    @NonNull
    public final ClientApi.Client buildClient(@NonNull Context context, @NonNull Looper looper, @NonNull ClientSettings settings, @NonNull Object obj, @NonNull ConnectionCallbacks callbacks, @NonNull OnConnectionFailedListener listener) {
        // An options object of any other type makes this cast throw ClassCastException.
        TelemetryOptions options = (TelemetryOptions) obj;
        return new TelemetryServiceClient(context, looper, settings, options, callbacks, listener);
    }
}
