package app.connection;

public interface ConnectionCallback {
    void onConnected();
}
