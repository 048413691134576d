// Stand-in for Google's base service client of play-services-basement (GmsClient, which connects
// only through the service broker of Google Play services itself): binds to a service of Google
// Play services (package com.google.android.gms, at least version getMinApkVersion()) by the
// action getStartServiceAction() and, once bound, hands out the interface that
// createServiceInterface() makes of its binder.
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

public abstract class ServiceClient implements ClientApi.Client, ServiceConnection {
    private static final String PACKAGE = "com.google.android.gms";
    private final Context context;
    private final Handler handler;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener listener;
    private IInterface service;

    /**
     * serviceId and settings are not used; this client binds straight to the service by its
     * action.
     */
    protected ServiceClient(Context context, Looper looper, int serviceId, ClientSettings settings, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        this.context = context;
        this.handler = new Handler(looper);
        this.callbacks = callbacks;
        this.listener = listener;
    }

    protected abstract String getServiceDescriptor();

    protected abstract String getStartServiceAction();

    protected abstract boolean autoCreatesService();

    public abstract int getMinApkVersion();

    protected abstract IInterface createServiceInterface(IBinder binder);

    public abstract Feature[] getApiFeatures();

    protected abstract Bundle getBindExtras();

    public final IInterface getService() {
        if (service == null) throw new IllegalStateException("Not connected to " + getServiceDescriptor());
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
        if (version < getMinApkVersion()) {
            fail(version < 0 ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, PACKAGE + " version " + version + " is below " + getMinApkVersion());
            return;
        }
        Intent intent = new Intent(getStartServiceAction()).setPackage(PACKAGE).putExtras(getBindExtras());
        if (!context.bindService(intent, autoCreatesService() ? Context.BIND_AUTO_CREATE : 0, handler::post, this)) {
            fail(ConnectionResult.SERVICE_MISSING, "Bind to " + getStartServiceAction() + " refused");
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
        service = createServiceInterface(binder);
        callbacks.onConnected(null);
    }

    /**
     * This only drops the interface and calls no ConnectionCallbacks method, whereas the real
     * client reports a suspended connection.
     */
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
