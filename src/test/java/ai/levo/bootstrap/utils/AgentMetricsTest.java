package ai.levo.bootstrap.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentMetricsTest {
    @Test
    void countsPerHostAndSkipsANullHost() {
        AgentMetrics.recordHost("localhost:8443");
        AgentMetrics.recordHost(null);
        AgentMetrics.recordHost("localhost:8443");
        assertTrue(AgentMetrics.summary().endsWith(" hosts={localhost:8443=2}"), AgentMetrics.summary());
    }
}
