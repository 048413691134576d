/*
 * Runs one service call per submit over a freshly built client. submit pairs the call with a
 * TaskCompletionSource in a Connection and builds the client through the ClientApi's builder,
 * passing the Connection as both the connection callback and the failure listener. It then
 * connects and returns the task at once. On connect, the Connection checks each feature the call
 * needs against those the client offers, runs the call and disconnects. A failed connection fails
 * the task with a StatusException built from the ConnectionResult.
 */
package app.error;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.api.internal.ServiceCall;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class ApiAccessor {
    private final Context context;
    private final ClientApi api;
    private final Object options;

    protected ApiAccessor(@NonNull Context context, @NonNull ClientApi api, @NonNull Object options, @NonNull Settings settings) {
        this.context = context;
        this.api = api;
        this.options = options;
    }

    @NonNull
    protected final <R> Task<R> submit(@NonNull ServiceCall<?, R> call) {
        TaskCompletionSource<R> source = new TaskCompletionSource<>();
        Connection<R> connection = new Connection<>(call, source);
        // Only the package name and the context's class name are filled in; every other setting is
        // null or zero.
        ClientSettings settings = new ClientSettings(null, null, null, 0, null, context.getPackageName(), context.getClass().getName(), null);
        // client must be set before connect, because onConnected reads it through the Connection.
        connection.client = api.builder.buildClient(context, context.getMainLooper(), settings, options, connection, connection);
        connection.client.connect();
        return source.getTask();
    }

    /**
     * True when some offered feature has the same name and at least the needed version. For
     * example, a needed version 1 matches an offered 1 or 2 but not 0. An empty offered array
     * gives false.
     */
    private static boolean offers(Feature[] offered, Feature needed) {
        for (Feature feature : offered) {
            if (feature.getName().equals(needed.getName()) && feature.getVersion() >= needed.getVersion()) return true;
        }
        return false;
    }

    public static final class Settings {
        public static final Settings DEFAULT = new Settings();

        private Settings() {
        }
    }

    private static final class Connection<R> implements ConnectionCallbacks, OnConnectionFailedListener {
        private final ServiceCall<?, R> call;
        private final TaskCompletionSource<R> source;
        /**
         * Assigned by submit after construction, because the builder needs this Connection before
         * the client exists.
         */
        ClientApi.Client client;

        Connection(ServiceCall<?, R> call, TaskCompletionSource<R> source) {
            this.call = call;
            this.source = source;
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            try {
                // Every needed feature is checked before run, so a call is never started on a
                // client that lacks one.
                for (Feature feature : call.features()) {
                    if (!offers(client.getApiFeatures(), feature)) throw new MissingFeatureException(feature);
                }
                call.run(client, source);
            } catch (RuntimeException | RemoteException e) {
                source.setException(e);
            }
            // Disconnects after a success and after a caught failure alike, so each client serves
            // exactly one call.
            client.disconnect();
        }

        /**
         * A suspension neither completes nor fails the task.
         */
        @Override
        public void onConnectionSuspended(int cause) {
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult result) {
            // The task fails with the connection's error code and message; a refused bind, for
            // example, gives SERVICE_MISSING, as TelemetryClientTest checks.
            source.setException(new StatusException(new Status(result.getErrorCode(), result.getErrorMessage())));
        }
    }
}
