package app.client;

public final class ClientConfig {
}
