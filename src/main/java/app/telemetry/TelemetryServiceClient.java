/*
 * Describes how to bind to the telemetry service in Google Play services: the start action and
 * descriptor, the minimum APK version, the features offered, and bind extras built from the
 * options. When a binder arrives, createServiceInterface returns the in-process interface if it is
 * already a TelemetryServiceProxy, and otherwise wraps the binder in a new proxy. TelemetryRequest
 * then calls logTelemetry on whichever proxy results.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.ServiceClient;

import app.client.TelemetryOptions;
import app.features.TelemetryFeatures;

public final class TelemetryServiceClient extends ServiceClient {
    private final TelemetryOptions options;

    public TelemetryServiceClient(@NonNull Context context, @NonNull Looper looper, @NonNull ClientSettings settings, @NonNull TelemetryOptions options, @NonNull ConnectionCallbacks callbacks, @NonNull OnConnectionFailedListener listener) {
        super(context, looper, 270, settings, callbacks, listener);
        // Kept so it can be turned into the bundle returned by getBindExtras().
        this.options = options;
    }


    @Override
    @NonNull
    protected final String getServiceDescriptor() {
        // Must match the descriptor looked up in createServiceInterface().
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }


    @Override
    @NonNull
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }


    @Override
    protected final boolean autoCreatesService() {
        return true;
    }


    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }


    @Override
    @Nullable
    protected final IInterface createServiceInterface(@Nullable IBinder iBinder) {
        // A null binder yields no interface rather than a proxy around null.
        if (iBinder == null) return null;
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // A local interface that is not a TelemetryServiceProxy is discarded and the binder is
        // wrapped instead, so TelemetryRequest's cast always succeeds.
        return iInterface instanceof TelemetryServiceProxy ? iInterface : new TelemetryServiceProxy(iBinder);
    }


    @Override
    @NonNull
    public final Feature[] getApiFeatures() {
        // Advertises the whole TelemetryFeatures.all set, while each call from TelemetryClient
        // requires only TelemetryFeatures.telemetry.
        return TelemetryFeatures.all;
    }


    @Override
    @NonNull
    protected final Bundle getBindExtras() {
        return options.toBundle();
    }
}
