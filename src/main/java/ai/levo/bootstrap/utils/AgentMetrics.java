package ai.levo.bootstrap.utils;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe counts of dropped events per reason and of captured requests per host.
 */
public class AgentMetrics {
    private static final Map<String, Long> DROPS = new ConcurrentHashMap<>();
    private static final Map<String, Long> HOSTS = new ConcurrentHashMap<>();

    public static void recordDrop(String reason) {
        DROPS.merge(reason, 1L, Long::sum);
    }

    public static void recordHost(String host) {
        if (host != null) HOSTS.merge(host, 1L, Long::sum);
    }

    /** One line such as drops={http_probe_suppressed=1} hosts={localhost:8443=2}. */
    public static String summary() {
        return "drops=" + new TreeMap<>(DROPS) + " hosts=" + new TreeMap<>(HOSTS);
    }
}
