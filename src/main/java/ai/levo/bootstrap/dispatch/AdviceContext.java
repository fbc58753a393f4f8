package ai.levo.bootstrap.dispatch;

import ai.levo.bootstrap.utils.HTTPRegexMatcher;

import java.nio.charset.StandardCharsets;

/**
 * Client-traffic-only mode (capture.traceClientTrafficOnly): the traffic of requests this process
 * serves is skipped, the requests it sends and the responses it reads go through.
 */
public class AdviceContext {
    public static boolean isClientTrafficOnly() {
        return Boolean.getBoolean("capture.traceClientTrafficOnly");
    }

    public static boolean shouldSkipUnderClientTrafficOnly(int event, byte[] b, int off, int len) {
        if (!isClientTrafficOnly()) return false;
        if (event == EventDispatcher.READ) return HTTPRegexMatcher.requestLine(b, off, len) != null;
        return event == EventDispatcher.WRITE
            && new String(b, off, Math.min(len, 5), StandardCharsets.ISO_8859_1).equals("HTTP/");
    }
}
