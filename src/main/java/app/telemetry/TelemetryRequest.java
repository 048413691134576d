package app.telemetry;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.TelemetryData;

import app.connection.RemoteOperation;
import app.tasks.TaskResultSource;

public final class TelemetryRequest implements RemoteOperation {
    @NonNull
    public final TelemetryData telemetryData;

    public TelemetryRequest(@NonNull TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(@NonNull Object o, @NonNull Object o2) {
        // o must be a TelemetryServiceClient and o2 a TaskResultSource; other types throw
        // ClassCastException.
        TelemetryServiceClient telemetryServiceClient = (TelemetryServiceClient) o;
        TaskResultSource resultSource = (TaskResultSource) o2;
        // reading the field makes sure TelemetryClient is initialized
        int apiVersion = TelemetryClient.apiVersion;
        ((TelemetryServiceProxy) telemetryServiceClient.C()).logTelemetry(telemetryData);
        // Reached only if logTelemetry returned; the task then completes with no value.
        resultSource.setResult(null);
    }
}
