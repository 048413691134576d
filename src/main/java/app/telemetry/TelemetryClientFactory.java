package app.telemetry;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.client.ClientConfig;
import app.client.TelemetryOptions;
import app.connection.ConnectionCallback;
import app.connection.ConnectionFailureListener;
import app.error.ClientApi;

final class TelemetryClientFactory extends ClientApi.ClientBuilder {
    @Override
    @NonNull
    public final ClientApi.Client buildClient(@NonNull Context context, @NonNull Looper looper, @NonNull ClientConfig config, @NonNull Object obj, @NonNull ConnectionCallback callback, @NonNull ConnectionFailureListener listener) {
        // obj must be TelemetryOptions or the cast throws. Every call builds a new client.
        TelemetryOptions options = (TelemetryOptions) obj;
        TelemetryServiceClient telemetryServiceClient = new TelemetryServiceClient(context, looper, config, options, callback, listener);
        return telemetryServiceClient;
    }
}
