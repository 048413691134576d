package app.error;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.c_2;

import app.client.ClientConfig;
import app.connection.ConnectionCallback;
import app.connection.ConnectionFailureListener;
import app.tasks.PendingTask;
import app.tasks.TaskResultSource;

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
    protected final PendingTask submit(@NonNull c_2 call) {
        TaskResultSource source = new TaskResultSource();
        Connection connection = new Connection(call, source);
        connection.client = api.builder.buildClient(context, context.getMainLooper(), new ClientConfig(), options, connection, connection);
        connection.client.connect();
        return source.getTask();
    }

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

    private static final class Connection implements ConnectionCallback, ConnectionFailureListener {
        private final c_2 call;
        private final TaskResultSource source;
        ClientApi.Client client;

        Connection(c_2 call, TaskResultSource source) {
            this.call = call;
            this.source = source;
        }

        @Override
        public void onConnected() {
            try {
                for (Feature feature : call.features()) {
                    if (!offers(client.u(), feature)) throw new MissingFeatureException(feature);
                }
                call.run(client, source);
            } catch (RuntimeException e) {
                source.setException(e);
            }
            client.disconnect();
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult result) {
            source.setException(new StatusException(new Status(result.getErrorCode(), result.getErrorMessage())));
        }
    }
}
