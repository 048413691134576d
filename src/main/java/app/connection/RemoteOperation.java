package app.connection;

import androidx.annotation.NonNull;

public interface RemoteOperation {
    void accept(@NonNull Object client, @NonNull Object resultSource);
}
