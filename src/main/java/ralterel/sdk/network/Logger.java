package ralterel.sdk.network;

import ralterel.sdk.SdkUtils;

/**
 * This class sends the logs created by this sdk
 */
public class Logger {

    public static String logTag;
    public static String counterPath;

    /**
     * Logs a debug message
     */
    public static void logDebug(String tag, String message) {
        writeLog(tag, message, "D");
    }

    /**
     * Logs an info message.
     */
    public static void logInfo(String tag, String message) {
        writeLog(tag, message, "I");
    }

    /**
     * this method truncates the tag and message, sends them
     * with a counter read from counterPath and stores the
     * next counter value, which wraps around at 1000
     */
    public static void writeLog(String tag, String message, String logType) {
        // Tags are cut to 70 characters and messages to 400.
        if (tag.length() > 70)
            tag = tag.substring(0, 70);
        if (message.length() > 400)
            message = message.substring(0, 400);

        // A missing counter file starts at 0, and contents that are not a number throw
        // NumberFormatException. For example, 999 is sent and 0 is stored next.
        int num = SdkUtils.readFile(counterPath) == null ? 0 : Integer.parseInt(SdkUtils.readFile(counterPath));
        new LogSender(tag, message, logType, num).start();
        SdkUtils.writeFile(counterPath, "" + ((num + 1) == 1000 ? 0 : num + 1));
    }
}
