package ai.levo.bootstrap.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One-line logger on System.err, its threshold read from capture.logLevel at every call.
 */
public class LevoLogger {
    private static final List<String> LEVELS = Arrays.asList("debug", "info", "error", "off");

    private static boolean enabled(String level) {
        int threshold = LEVELS.indexOf(System.getProperty("capture.logLevel", "info").toLowerCase(Locale.ROOT));
        return LEVELS.indexOf(level) >= (threshold < 0 ? 1 : threshold);
    }

    public static boolean isDebugEnabled() {
        return enabled("debug");
    }

    public static boolean isInfoEnabled() {
        return enabled("info");
    }

    public static boolean isErrorEnabled() {
        return enabled("error");
    }

    public static void debug(String source, String message) {
        System.err.println("DEBUG [" + source + "] " + message);
    }

    public static void info(String source, String message) {
        System.err.println("INFO [" + source + "] " + message);
    }

    public static void error(String source, String message, Throwable t) {
        System.err.println("ERROR [" + source + "] " + message);
        t.printStackTrace();
    }

    public static String formatBytes(int n) {
        if (n < 1024) return n + " B";
        if (n < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", n / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", n / (1024.0 * 1024));
    }

    public static String truncate(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }
}
