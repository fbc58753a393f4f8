package ai.levo.bootstrap.dispatch;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdviceContextTest {
    @AfterEach
    void clearMode() {
        System.clearProperty("capture.traceClientTrafficOnly");
    }

    /** The text is passed at offset 2 of a larger buffer. */
    private static boolean skip(int event, String text) {
        byte[] b = ("##" + text).getBytes(StandardCharsets.ISO_8859_1);
        return AdviceContext.shouldSkipUnderClientTrafficOnly(event, b, 2, text.length());
    }

    @Test
    void skipsNothingWhenTheModeIsOff() {
        assertFalse(skip(EventDispatcher.READ, "GET / HTTP/1.1\r\n\r\n"));
        assertFalse(skip(EventDispatcher.WRITE, "HTTP/1.1 200 OK\r\n\r\n"));
    }

    @Test
    void skipsOnlyTheTrafficOfServedRequests() {
        System.setProperty("capture.traceClientTrafficOnly", "true");
        assertTrue(skip(EventDispatcher.READ, "GET /orders HTTP/1.1\r\n\r\n"));
        assertTrue(skip(EventDispatcher.WRITE, "HTTP/1.1 200 OK\r\n\r\n"));
        assertFalse(skip(EventDispatcher.WRITE, "GET /orders HTTP/1.1\r\n\r\n"));
        assertFalse(skip(EventDispatcher.READ, "HTTP/1.1 200 OK\r\n\r\n"));
        assertFalse(skip(EventDispatcher.READ, "{\"id\":7}"));
        assertFalse(skip(EventDispatcher.WRITE, "HTT"));
    }
}
