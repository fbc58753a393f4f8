package ai.levo.bootstrap.dispatch;

import ai.levo.bootstrap.utils.AgentMetrics;
import ai.levo.bootstrap.utils.LevoLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Queues captured bytes without blocking the application and appends them, from one daemon thread,
 * to the events file: a header line "READ len" or "WRITE len" (then " context" if there is one),
 * the raw bytes, a newline.
 */
public class EventDispatcher {
    public static final int READ = 1;
    public static final int WRITE = 2;
    private static final String LOG_SOURCE = "EventDispatcher";
    private static final int CAPACITY = 10_000;
    private static volatile EventDispatcher instance;

    private final BlockingQueue<byte[]> queue;
    private final OutputStream out;
    private final Thread writer = new Thread(this::run, "capture-event-writer");

    EventDispatcher(OutputStream out, int capacity) {
        this.out = out;
        this.queue = new ArrayBlockingQueue<>(capacity);
    }

    public static EventDispatcher getInstance() {
        return instance;
    }

    /** Starts the dispatcher that the advice offers to, appending to the given file. */
    public static EventDispatcher start(String eventsFile) throws IOException {
        EventDispatcher dispatcher = new EventDispatcher(new FileOutputStream(eventsFile, true), CAPACITY);
        dispatcher.writer.setDaemon(true);
        dispatcher.writer.start();
        instance = dispatcher;
        return dispatcher;
    }

    /** Copies buf[off, off+len) into the queue; when the queue is full the event is dropped and counted. */
    public void offer(int event, byte[] buf, int off, int len, Object context) {
        byte[] header = ((event == READ ? "READ " : "WRITE ") + len + (context != null ? " " + context : "") + "\n")
            .getBytes(StandardCharsets.UTF_8);
        byte[] record = Arrays.copyOf(header, header.length + len + 1);
        System.arraycopy(buf, off, record, header.length, len);
        record[record.length - 1] = '\n';
        if (!queue.offer(record)) AgentMetrics.recordDrop("queue_full");
    }

    private void run() {
        try {
            while (true) write(queue.take());
        } catch (InterruptedException e) {
            // shutdown() drains what is left
        } catch (IOException e) {
            if (LevoLogger.isErrorEnabled()) LevoLogger.error(LOG_SOURCE, "Cannot write the events file", e);
        }
    }

    private void write(byte[] record) throws IOException {
        out.write(record);
        out.flush();
    }

    /** Stops the writer thread, writes the events still queued and closes the file. */
    public void shutdown() throws InterruptedException, IOException {
        writer.interrupt();
        writer.join();
        for (byte[] record = queue.poll(); record != null; record = queue.poll()) write(record);
        out.close();
    }
}
