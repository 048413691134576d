/*
 * Names the client telemetry feature at version 1 and lists it as the only entry in all.
 */
package app.features;

import com.google.android.gms.common.Feature;

public final class TelemetryFeatures {
    public static final Feature telemetry = new Feature("CLIENT_TELEMETRY", 1L);

    public static final Feature[] all = {telemetry};

    private TelemetryFeatures() {
    }
}
