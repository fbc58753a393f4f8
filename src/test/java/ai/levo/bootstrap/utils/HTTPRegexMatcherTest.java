package ai.levo.bootstrap.utils;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class HTTPRegexMatcherTest {
    /** The text is passed at offset 2 of a larger buffer. */
    private static HTTPRegexMatcher.RequestSummary summarize(String text) {
        byte[] b = ("##" + text).getBytes(StandardCharsets.ISO_8859_1);
        return new HTTPRegexMatcher().summarizeRequest(b, 2, text.length());
    }

    @Test
    void summarizesARequestWithItsHost() {
        assertEquals("method=GET path=/orders?id=7 host=localhost:8443",
            summarize("GET /orders?id=7 HTTP/1.1\r\nAccept: */*\r\nHost: localhost:8443\r\n\r\n").toString());
    }

    @Test
    void hostIsNullWithoutAHostHeader() {
        HTTPRegexMatcher.RequestSummary summary = summarize("POST /orders HTTP/1.0\r\nAccept: */*\r\n\r\nHost: body");
        assertEquals("POST", summary.method);
        assertNull(summary.host);
    }

    @Test
    void notARequestGivesNoSummary() {
        assertNull(summarize("HTTP/1.1 200 OK\r\n\r\n"));
        assertNull(summarize("{\"id\":7}"));
    }
}
