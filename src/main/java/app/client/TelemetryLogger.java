package app.client;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.TelemetryData;

import app.tasks.PendingTask;

public interface TelemetryLogger {
    @NonNull
    PendingTask sendTelemetryData(@NonNull TelemetryData telemetryData);
}
