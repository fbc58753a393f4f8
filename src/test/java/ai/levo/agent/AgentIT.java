package ai.levo.agent;

import ai.levo.bootstrap.dispatch.EventDispatcher;
import ai.levo.bootstrap.utils.AgentMetrics;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs under -javaagent:target/capture-agent.jar: real TLS round trips, checked in the events file. */
class AgentIT {
    private static final Path EVENTS = Path.of(System.getProperty("capture.eventsFile"));
    private static final String RESPONSE = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";
    private static final String END = record("WRITE", "end");
    // The client reads the response's first byte with read(), which the JDK serves through
    // read(byte[],int,int): both advices capture it.
    private static final String CLIENT_READ_OF_FIRST_BYTE = record("READ", "H");
    private static final String CLIENT_READ_OF_THE_REST = record("READ", RESPONSE.substring(1));
    private static SSLContext tls;
    private static SSLServerSocket server;

    @BeforeAll
    static void startServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = AgentIT.class.getResourceAsStream("/test-keystore.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("capture.traceClientTrafficOnly");
        System.clearProperty("capture.excludePorts");
        System.clearProperty("capture.headProbePaths");
    }

    private static String record(String event, String data) {
        return event + " " + data.length() + "\n" + data + "\n";
    }

    private static String request(String line) {
        return line + " HTTP/1.1\r\nHost: localhost:" + server.getLocalPort() + "\r\n\r\n";
    }

    /** The client sends the request, the server reads it and answers; then the events file must hold these records. */
    private static void assertCaptured(String request, String... records) throws Exception {
        long start = Files.size(EVENTS);
        CompletableFuture<Void> served = CompletableFuture.runAsync(() -> {
            try (Socket socket = server.accept()) {
                socket.getInputStream().read(new byte[4096]);
                socket.getOutputStream().write(RESPONSE.getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try (SSLSocket client = (SSLSocket) tls.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(),
                server.getLocalPort())) {
            client.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = client.getInputStream();
            assertEquals(RESPONSE, (char) in.read() + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        served.get();
        // Events are written in the order offered: once this one is in the file, so are the round trip's.
        EventDispatcher.getInstance().offer(EventDispatcher.WRITE, "end".getBytes(StandardCharsets.ISO_8859_1), 0, 3, null);
        String events = "";
        for (int i = 0; i < 500 && !events.endsWith(END); i++) {
            Thread.sleep(20);
            events = Files.readString(EVENTS, StandardCharsets.ISO_8859_1).substring((int) start);
        }
        assertEquals(String.join("", records) + END, events);
    }

    @Test
    void capturesBothSidesAndCountsTheRequestsHost() throws Exception {
        String request = request("GET /orders?id=7");
        assertCaptured(request, record("WRITE", request), record("READ", request),
            record("WRITE", RESPONSE), CLIENT_READ_OF_FIRST_BYTE, CLIENT_READ_OF_FIRST_BYTE, CLIENT_READ_OF_THE_REST);
        assertTrue(AgentMetrics.summary().contains("localhost:" + server.getLocalPort() + "="), AgentMetrics.summary());
    }

    @Test
    void clientTrafficOnlyKeepsTheClientsRequestAndResponse() throws Exception {
        System.setProperty("capture.traceClientTrafficOnly", "true");
        String request = request("GET /orders");
        assertCaptured(request, record("WRITE", request), CLIENT_READ_OF_FIRST_BYTE, CLIENT_READ_OF_THE_REST);
    }

    @Test
    void excludedPeerPortDropsTheClientStreams() throws Exception {
        System.setProperty("capture.excludePorts", "1, " + server.getLocalPort());
        String request = request("GET /orders");
        assertCaptured(request, record("READ", request), record("WRITE", RESPONSE));
    }

    @Test
    void headProbeIsNotCapturedOnWrite() throws Exception {
        System.setProperty("capture.headProbePaths", "/health,/ready");
        String request = request("HEAD /health?full=1");
        assertCaptured(request, record("READ", request), record("WRITE", RESPONSE),
            CLIENT_READ_OF_FIRST_BYTE, CLIENT_READ_OF_FIRST_BYTE, CLIENT_READ_OF_THE_REST);
        assertTrue(AgentMetrics.summary().contains("http_probe_suppressed=1"), AgentMetrics.summary());
    }
}
