package app.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TaskResultSource {
    private final PendingTask task = new PendingTask();

    @NonNull
    public final PendingTask getTask() {
        return task;
    }

    public final void setResult(@Nullable Object result) {
        task.complete(result, null);
    }

    public final void setException(@NonNull Exception exception) {
        task.complete(null, exception);
    }
}
