package ai.levo.bootstrap.dispatch;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpProbeFilterTest {
    @AfterEach
    void clearPaths() {
        System.clearProperty("capture.headProbePaths");
    }

    private static boolean matches(String requestLine) {
        byte[] b = (requestLine + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
        return HttpProbeFilter.current().matches(b, 0, b.length);
    }

    @Test
    void inactiveWhenNoPathIsSet() {
        assertFalse(HttpProbeFilter.current().isActive());
    }

    @Test
    void matchesHeadOnTheListedPathsOnly() {
        System.setProperty("capture.headProbePaths", "/health, /ready");
        assertTrue(HttpProbeFilter.current().isActive());
        assertTrue(matches("HEAD /health"));
        assertTrue(matches("HEAD /ready?verbose=1"));
        assertFalse(matches("HEAD /healthz"));
        assertFalse(matches("GET /health"));

        System.setProperty("capture.headProbePaths", "/live");
        assertFalse(matches("HEAD /health"));
    }
}
