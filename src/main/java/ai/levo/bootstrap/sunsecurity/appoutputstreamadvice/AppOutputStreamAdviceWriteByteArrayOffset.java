package ai.levo.bootstrap.sunsecurity.appoutputstreamadvice;

import ai.levo.bootstrap.dispatch.AdviceContext;
import ai.levo.bootstrap.dispatch.EventDispatcher;
import ai.levo.bootstrap.dispatch.HttpProbeFilter;
import ai.levo.bootstrap.sunsecurity.SslSocketCaptureGate;
import ai.levo.bootstrap.utils.AgentMetrics;
import ai.levo.bootstrap.utils.HTTPRegexMatcher;
import ai.levo.bootstrap.utils.LevoLogger;

import net.bytebuddy.asm.Advice;

/**
 * Enter advice for write(byte[],off,len). It is the only write advice here that also records a
 * host metric and logs an info line.
 */
public class AppOutputStreamAdviceWriteByteArrayOffset {
    private static final String LOG_SOURCE = "SunSecurity.AppOutputStreamAdviceWriteByteArrayOffset";
    // Regex matcher
    public static final HTTPRegexMatcher HTTP_MATCHER = new HTTPRegexMatcher();
    private static final String HTTP_PROBE_SUPPRESSED = "http_probe_suppressed";

    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.Argument(0) byte[] b,
                              @Advice.Argument(1) int off,
                              @Advice.Argument(2) int len,
                              @Advice.This Object thisObject) {
        try {
            // A length of zero or less writes nothing, so there is nothing to capture.
            if (b == null || len <= 0) return;
            // The check subtracts instead of testing off + len > b.length, so a huge len cannot
            // overflow. For example, off=10 with len=Integer.MAX_VALUE would wrap the sum negative
            // and pass.
            if (off < 0 || off > b.length - len) return; // guard bad params

            if (LevoLogger.isDebugEnabled()) {
                LevoLogger.debug(LOG_SOURCE, "Entry: write(byte[],off,len) off=" + off + ", len=" + len +
                    ", bufferLength=" + b.length);
            }

            if (AdviceContext.shouldSkipUnderClientTrafficOnly(EventDispatcher.WRITE, b, off, len)) {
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
            if (filter.isActive() && filter.matches(b, off, len)) {
                AgentMetrics.recordDrop(HTTP_PROBE_SUPPRESSED);
                if (LevoLogger.isDebugEnabled()) {
                    LevoLogger.debug(LOG_SOURCE, "Skipped sending: HEAD probe path suppression matched");
                }
                return;
            }

            // Summarize the request once for host metrics and the info log
            HTTPRegexMatcher.RequestSummary summary = HTTP_MATCHER.summarizeRequest(b, off, len);
            // A null summary only skips the host metric and the info log; the write is still
            // offered.
            if (summary != null) {
                AgentMetrics.recordHost(summary.host);
                if (LevoLogger.isInfoEnabled()) {
                    LevoLogger.info(LOG_SOURCE, "capture write size="
                            + LevoLogger.formatBytes(len) + " " + summary);
                }
            }

            EventDispatcher dispatcher = EventDispatcher.getInstance();
            if (dispatcher == null) return;

            if (LevoLogger.isDebugEnabled()) {
                LevoLogger.debug(LOG_SOURCE, "Offering to dispatcher: event=" + EventDispatcher.WRITE +
                    " (WRITE), size=" + len);
            }
            // The offered range is exactly b[off, off+len), already bounds-checked above.
            dispatcher.offer(EventDispatcher.WRITE, b, off, len, null);
        } catch (Throwable t) {
            if (LevoLogger.isErrorEnabled()) {
                LevoLogger.error(LOG_SOURCE, "Error processing AppOutputStream write(byte[],off,len)", t);
            }
        }
    }
}
