/*
 * Bundles what ApiAccessor needs to reach a service: a name, a key object, and a ClientBuilder
 * that makes a Client from the context, looper, settings, options and both connection listeners.
 * ApiAccessor builds a new Client through the builder for each call, connects it, reads the
 * features it offers and then disconnects it.
 */
package app.error;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

public final class ClientApi {
    final String name;
    final ClientBuilder builder;
    final ClientKey key;

    public ClientApi(@NonNull String name, @NonNull ClientBuilder builder, @NonNull ClientKey key) {
        this.name = name;
        this.builder = builder;
        this.key = key;
    }

    public static final class ClientKey {
    }

    public abstract static class ClientBuilder {
        @NonNull
        public abstract Client buildClient(@NonNull Context context, @NonNull Looper looper, @NonNull ClientSettings settings, @NonNull Object options, @NonNull ConnectionCallbacks callbacks, @NonNull OnConnectionFailedListener listener);
    }

    /**
     * getApiFeatures is read by ApiAccessor only once the client reports that it is connected.
     */
    public interface Client {
        void connect();

        void disconnect();

        @NonNull
        Feature[] getApiFeatures();
    }
}
