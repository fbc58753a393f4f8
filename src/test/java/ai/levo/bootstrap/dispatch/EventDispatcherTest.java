package ai.levo.bootstrap.dispatch;

import ai.levo.bootstrap.utils.AgentMetrics;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventDispatcherTest {
    @Test
    void writesCopiedRecordsAndDropsWhenTheQueueIsFull() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Not started: nothing takes from the queue of two until shutdown drains it.
        EventDispatcher dispatcher = new EventDispatcher(out, 2);
        byte[] buf = "##hello".getBytes(StandardCharsets.ISO_8859_1);
        dispatcher.offer(EventDispatcher.READ, buf, 2, 5, null);
        buf[2] = 'J';
        dispatcher.offer(EventDispatcher.WRITE, buf, 2, 3, "conn-1");
        dispatcher.offer(EventDispatcher.WRITE, buf, 0, 1, null);
        dispatcher.shutdown();

        assertEquals("READ 5\nhello\nWRITE 3 conn-1\nJel\n", out.toString(StandardCharsets.ISO_8859_1));
        assertTrue(AgentMetrics.summary().contains("queue_full=1"), AgentMetrics.summary());
    }
}
