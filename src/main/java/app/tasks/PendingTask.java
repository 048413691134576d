package app.tasks;

import androidx.annotation.Nullable;

public final class PendingTask {
    private boolean complete;
    private Object result;
    private Exception exception;

    PendingTask() {
    }

    final void complete(@Nullable Object result, @Nullable Exception exception) {
        this.complete = true;
        this.result = result;
        this.exception = exception;
    }

    public final boolean isSuccessful() {
        return complete && exception == null;
    }

    @Nullable
    public final Object getResult() {
        return result;
    }

    @Nullable
    public final Exception getException() {
        return exception;
    }
}
