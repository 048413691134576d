// Stand-in for Google's obfuscated base service client of play-services-basement: binds to a
// service of Google Play services (package com.google.android.gms, at least version p()) by the
// action E() and, once bound, hands out the interface that r() makes of its binder.
package com.google.android.gms.common.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import app.error.ClientApi;

public abstract class c_2 implements ClientApi.Client, ServiceConnection {
    private static final String PACKAGE = "com.google.android.gms";
    private final Context context;
    private final Handler handler;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener listener;
    private IInterface service;

    protected c_2(Context context, Looper looper, int serviceId, ClientSettings settings, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        this.context = context;
        this.handler = new Handler(looper);
        this.callbacks = callbacks;
        this.listener = listener;
    }

    protected abstract String D();

    protected abstract String E();

    protected abstract boolean H();

    public abstract int p();

    protected abstract IInterface r(IBinder binder);

    public abstract Feature[] u();

    protected abstract Bundle z();

    public final IInterface C() {
        if (service == null) throw new IllegalStateException("Not connected to " + D());
        return service;
    }

    @Override
    public final void connect() {
        long version;
        try {
            version = context.getPackageManager().getPackageInfo(PACKAGE, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            version = -1;
        }
        if (version < p()) {
            fail(version < 0 ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, PACKAGE + " version " + version + " is below " + p());
            return;
        }
        Intent intent = new Intent(E()).setPackage(PACKAGE).putExtras(z());
        if (!context.bindService(intent, H() ? Context.BIND_AUTO_CREATE : 0, handler::post, this)) {
            fail(ConnectionResult.SERVICE_MISSING, "Bind to " + E() + " refused");
        }
    }

    private void fail(int code, String message) {
        ConnectionResult result = new ConnectionResult(code, null, message);
        handler.post(() -> listener.onConnectionFailed(result));
    }

    @Override
    public final void disconnect() {
        service = null;
        context.unbindService(this);
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        service = r(binder);
        callbacks.onConnected(null);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
