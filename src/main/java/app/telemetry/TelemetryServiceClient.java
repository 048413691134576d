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

import app.client.TelemetryOptions;
import app.features.TelemetryFeatures;

public final class TelemetryServiceClient extends com.google.android.gms.common.internal.c_2 {
    private final TelemetryOptions clientSettings;

    public TelemetryServiceClient(@NonNull Context context, @NonNull Looper looper, @NonNull ClientSettings settings, @NonNull TelemetryOptions options, @NonNull ConnectionCallbacks callbacks, @NonNull OnConnectionFailedListener listener) {
        super(context, looper, 270, settings, callbacks, listener);
        // Kept so it can be turned into the bundle returned by z().
        this.clientSettings = options;
    }


    @Override
    @NonNull
    protected final String D() {
        // Must match the descriptor looked up in r().
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }


    @Override
    @NonNull
    protected final String E() {
        return "com.google.android.gms.common.telemetry.service.START";
    }


    @Override
    protected final boolean H() {
        return true;
    }


    @Override
    public final int p() {
        return 203400000;
    }


    @Override
    @Nullable
    protected final IInterface r(@Nullable IBinder iBinder) {
        // A null binder yields no interface.
        if (iBinder == null) return null;
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // A local binder that already is a TelemetryServiceProxy is reused; any other binder is
        // wrapped in a new proxy.
        return iInterface instanceof TelemetryServiceProxy ? (TelemetryServiceProxy) iInterface : new TelemetryServiceProxy(iBinder);
    }


    @Override
    @NonNull
    public final Feature[] u() {
        return TelemetryFeatures.all;
    }


    @Override
    @NonNull
    protected final Bundle z() {
        return clientSettings.toBundle();
    }
}
