/*
 * A one-shot thread that posts tag, message, log type and counter as a URL-encoded form to baseUrl
 * + "/log", waits for the status and then closes the connection; any failure is swallowed.
 */
package ralterel.sdk.network;

import com.ralterel.sdk.RalterelClient;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts one log line to the log endpoint of the SDK's server. It must not log through Logger or
 * use the request classes, whose constructors log: either would start another LogSender.
 */
public class LogSender extends Thread {
    private final String tag;
    private final String message;
    private final String logType;
    private final int counter;

    public LogSender(String tag, String message, String logType, int counter) {
        this.tag = tag;
        this.message = message;
        this.logType = logType;
        this.counter = counter;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // A null tag, message or type makes URLEncoder throw, and the catch below drops the
            // log; the int counter needs no encoding.
            String body = "tag=" + URLEncoder.encode(tag, "UTF-8")
                    + "&message=" + URLEncoder.encode(message, "UTF-8")
                    + "&log_type=" + URLEncoder.encode(logType, "UTF-8")
                    + "&counter=" + counter;
            connection = (HttpURLConnection) new URL(RalterelClient.configuration.getBaseUrl() + "/log").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The 10-second limits bound how long an unanswering server keeps this thread alive.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Reading the status makes the request complete; its value isn't used.
            connection.getResponseCode();
        } catch (Exception ignored) {
            // A log that can't be sent is dropped.
        } finally {
            // Runs on every path, including failures after openConnection.
            if (connection != null)
                connection.disconnect();
        }
    }
}
