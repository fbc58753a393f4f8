package ai.levo.bootstrap.sunsecurity;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;

/**
 * Drops the TLS streams whose peer port is listed in capture.excludePorts. The stream, an inner
 * AppInputStream or AppOutputStream, reaches its SSLSocket through the enclosing-instance field
 * this$0, which the agent opens to this class at start.
 */
public class SslSocketCaptureGate {
    public static boolean shouldDrop(Object stream) throws ReflectiveOperationException {
        String ports = System.getProperty("capture.excludePorts", "").trim();
        if (ports.isEmpty()) return false;
        Field socketField = stream.getClass().getDeclaredField("this$0");
        socketField.setAccessible(true);
        String port = String.valueOf(((Socket) socketField.get(stream)).getPort());
        return Arrays.stream(ports.split(",")).anyMatch(p -> p.trim().equals(port));
    }
}
