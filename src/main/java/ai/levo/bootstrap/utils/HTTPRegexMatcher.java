package ai.levo.bootstrap.utils;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises an HTTP/1.x request at the start of a buffer. Its request-line pattern is the one that
 * AdviceContext and HttpProbeFilter use too.
 */
public class HTTPRegexMatcher {
    private static final int MAX_SCAN = 4096;
    private static final Pattern REQUEST_LINE = Pattern.compile("([A-Z]+) (\\S+) HTTP/1\\.\\d\r?\n");
    // From the end of the request line, over header lines only (a blank line ends the headers).
    private static final Pattern HOST =
        Pattern.compile("\\G(?:[^\r\n]+\r?\n)*?Host:[ \t]*([^\r\n]*)", Pattern.CASE_INSENSITIVE);

    public static final class RequestSummary {
        public final String method;
        public final String path;
        public final String host;

        RequestSummary(String method, String path, String host) {
            this.method = method;
            this.path = path;
            this.host = host;
        }

        @Override
        public String toString() {
            return "method=" + method + " path=" + path + " host=" + host;
        }
    }

    /** The matched request line of b[off, off+len), or null when the bytes do not start with one. */
    public static Matcher requestLine(byte[] b, int off, int len) {
        Matcher m = REQUEST_LINE.matcher(new String(b, off, Math.min(len, MAX_SCAN), StandardCharsets.ISO_8859_1));
        return m.lookingAt() ? m : null;
    }

    public RequestSummary summarizeRequest(byte[] b, int off, int len) {
        Matcher line = requestLine(b, off, len);
        if (line == null) return null;
        String method = line.group(1);
        String path = line.group(2);
        Matcher host = line.usePattern(HOST);
        return new RequestSummary(method, path, host.find() ? host.group(1).trim() : null);
    }
}
