package ai.levo.bootstrap.sunsecurity.appoutputstreamadvice;

import ai.levo.bootstrap.dispatch.AdviceContext;
import ai.levo.bootstrap.dispatch.EventDispatcher;
import ai.levo.bootstrap.dispatch.HttpProbeFilter;
import ai.levo.bootstrap.sunsecurity.SslSocketCaptureGate;
import ai.levo.bootstrap.utils.AgentMetrics;
import ai.levo.bootstrap.utils.LevoLogger;

import net.bytebuddy.asm.Advice;

/**
 * Enter advice for write(byte[]). The bytes are offered before the write runs, so they are
 * captured even if the write then throws.
 */
public class AppOutputStreamAdviceWriteByteArray {
    private static final String LOG_SOURCE = "SunSecurity.AppOutputStreamAdviceWriteByteArray";
    private static final String HTTP_PROBE_SUPPRESSED = "http_probe_suppressed";

    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.Argument(0) byte[] data,
                              @Advice.This Object thisObject) {
        try {
            // Null or empty arrays are ignored before any logging or filtering.
            if (data == null || data.length == 0) return;

            if (LevoLogger.isDebugEnabled()) {
                LevoLogger.debug(LOG_SOURCE, "Entry: write(byte[]) bufferLength=" + data.length);
            }

            if (AdviceContext.shouldSkipUnderClientTrafficOnly(EventDispatcher.WRITE, data, 0, data.length)) {
                if (LevoLogger.isDebugEnabled()) {
                    LevoLogger.debug(LOG_SOURCE, "Skipped sending: traceClientTrafficOnly filter applied");
                }
                return;
            }

            if (SslSocketCaptureGate.shouldDrop(thisObject)) {
                if (LevoLogger.isDebugEnabled()) {
                    LevoLogger.debug(LOG_SOURCE, "Skipped sending: capture filter dropped this stream");
                }
                return;
            }

            HttpProbeFilter filter = HttpProbeFilter.current();
            // A probe match is both counted under http_probe_suppressed and not offered. This
            // check runs only after the stream gate has let the write through.
            if (filter.isActive() && filter.matches(data, 0, data.length)) {
                AgentMetrics.recordDrop(HTTP_PROBE_SUPPRESSED);
                if (LevoLogger.isDebugEnabled()) {
                    LevoLogger.debug(LOG_SOURCE, "Skipped sending: HEAD probe path suppression matched");
                }
                return;
            }

            EventDispatcher dispatcher = EventDispatcher.getInstance();
            if (dispatcher == null) return;

            if (LevoLogger.isDebugEnabled()) {
                LevoLogger.debug(LOG_SOURCE, "Offering to dispatcher: event=" + EventDispatcher.WRITE +
                    " (WRITE), size=" + data.length);
            }
            // This overload has no range, so the whole array is offered.
            dispatcher.offer(EventDispatcher.WRITE, data, 0, data.length, null);
        } catch (Throwable t) {
            if (LevoLogger.isErrorEnabled()) {
                LevoLogger.error(LOG_SOURCE, "Error processing AppOutputStream write(byte[])", t);
            }
        }
    }
}
