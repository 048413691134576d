/*
 * Declares the single call that sends a TelemetryData record and returns a Task for its outcome.
 */
package app.client;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

public interface TelemetryLogger {
    @NonNull
    Task<Void> sendTelemetryData(@NonNull TelemetryData telemetryData);
}
