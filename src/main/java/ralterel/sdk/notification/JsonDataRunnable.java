/*
 * Broadcasts a message's JSON string to the host app under the "json-data" action; as a Runnable
 * it can be posted to run later.
 */
package ralterel.sdk.notification;

import android.content.Context;
import android.content.Intent;

/**
 * Hands the JSON of a "json-data" message on to the host app.
 */
public class JsonDataRunnable implements Runnable {
    private final String jsonData;
    private final Context context;

    public JsonDataRunnable(String jsonData, Context context) {
        this.jsonData = jsonData;
        this.context = context;
    }

    @Override
    public void run() {
        // PushMessageTest checks this exact action string, so it can't change on its own.
        Intent intent = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        intent.putExtra("action", "json-data");
        intent.putExtra("json-data", jsonData);
        context.sendBroadcast(intent);
    }
}
