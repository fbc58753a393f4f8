package ai.levo.bootstrap.utils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LevoLoggerTest {
    @AfterEach
    void clearLevel() {
        System.clearProperty("capture.logLevel");
    }

    private static String enabled(String level) {
        if (level != null) System.setProperty("capture.logLevel", level);
        return (LevoLogger.isDebugEnabled() ? "debug " : "") + (LevoLogger.isInfoEnabled() ? "info " : "")
            + (LevoLogger.isErrorEnabled() ? "error" : "");
    }

    @Test
    void levelIsAThreshold() {
        assertEquals("info error", enabled(null));
        assertEquals("debug info error", enabled("debug"));
        assertEquals("error", enabled("error"));
        assertEquals("", enabled("off"));
    }
}
