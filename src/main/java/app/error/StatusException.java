/*
 * Checked exception that keeps a Status and sets its message to the status code, a colon and the
 * status message.
 */
package app.error;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {

    protected final Status status;

    public StatusException(Status status) {
        // A null status message leaves only the code and separator, so code 8 gives "8: ".
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
