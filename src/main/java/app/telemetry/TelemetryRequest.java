/*
 * Carries one telemetry record to the connected service. accept casts the client's bound service
 * to TelemetryServiceProxy, logs the record through it, and then completes the task.
 */
package app.telemetry;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryRequest implements RemoteCall<TelemetryServiceClient, TaskCompletionSource<Void>> {
    @NonNull
    public final TelemetryData telemetryData;

    public TelemetryRequest(@NonNull TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(@NonNull TelemetryServiceClient telemetryServiceClient, @NonNull TaskCompletionSource<Void> resultSource) {
        ((TelemetryServiceProxy) telemetryServiceClient.getService()).logTelemetry(telemetryData);
        // Reached only if logTelemetry returns normally, so the Void task succeeds only after the
        // record has been handed over.
        resultSource.setResult(null);
    }
}
