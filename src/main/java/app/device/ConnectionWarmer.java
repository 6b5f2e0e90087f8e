package app.device;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Warms the connection to a host on its own thread: DNS, TLS and one small request, then closes.
 * Failures are swallowed; the app only hoped to save time later.
 */
public final class ConnectionWarmer implements Runnable {
    public final String url;

    public ConnectionWarmer(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.getResponseCode();
        } catch (Throwable ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
