/*
 * Sends client telemetry records to the Google Play services telemetry service through the
 * ApiAccessor framework. A static ClientApi ties the API name to TelemetryClientFactory, which
 * builds a TelemetryServiceClient when a connection is needed. sendTelemetryData wraps each record
 * in a TelemetryRequest and submits it as a service call that requires
 * TelemetryFeatures.telemetry.
 */
package app.telemetry;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.internal.ServiceCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

import app.client.TelemetryLogger;
import app.client.TelemetryOptions;
import app.error.ApiAccessor;
import app.error.ClientApi;
import app.features.TelemetryFeatures;

@SuppressWarnings("unused")
public final class TelemetryClient extends ApiAccessor implements TelemetryLogger {
    private static final ClientApi.ClientBuilder clientBuilder;

    private static final ClientApi.ClientKey clientKey;

    private static final ClientApi api;
    public static final int apiVersion;

    static {
        apiVersion = 0;
        clientKey = new ClientApi.ClientKey();
        clientBuilder = new TelemetryClientFactory();
        // The factory and key are created first, so neither is null when the ClientApi is built
        // from them.
        api = new ClientApi("ClientTelemetry.API", clientBuilder, clientKey);
    }


    public TelemetryClient(@NonNull Context context, @NonNull TelemetryOptions options) {
        super(context, api, options, ApiAccessor.Settings.DEFAULT);
    }


    @Override
    @NonNull
    public final Task<Void> sendTelemetryData(@NonNull TelemetryData telemetryData) {
        ServiceCall.Builder<TelemetryServiceClient, Void> builder = ServiceCall.builder();
        builder.setFeatures(TelemetryFeatures.telemetry);
        builder.setAutoResolveMissingFeatures(false);
        builder.setOperation(new TelemetryRequest(telemetryData));
        return submit(builder.build());
    }
}
