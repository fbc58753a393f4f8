package ai.levo.bootstrap.sunsecurity.appinputstreamadvice;

import ai.levo.bootstrap.dispatch.AdviceContext;
import ai.levo.bootstrap.dispatch.EventDispatcher;
import ai.levo.bootstrap.sunsecurity.SslSocketCaptureGate;
import ai.levo.bootstrap.utils.LevoLogger;

import net.bytebuddy.asm.Advice;

/**
 * Exit advice for read(). Here the return value is the byte itself (0 to 255), or -1 at end of
 * stream.
 */
public class AppInputStreamAdviceReadNoArg {
    private static final String LOG_SOURCE = "SunSecurity.AppInputStreamAdviceReadNoArg";

    @Advice.OnMethodExit(suppress = Throwable.class)
    public static void onReadNoArg(@Advice.Return int ret,
                                  @Advice.This Object thisObject) {
        try {
            if (LevoLogger.isDebugEnabled()) {
                LevoLogger.debug(LOG_SOURCE, "Entry: read() ret=" + ret);
            }

            // Unlike the array reads, 0 is kept, because here it is a data byte and not a count.
            if (ret < 0) {
                if (LevoLogger.isDebugEnabled()) {
                    LevoLogger.debug(LOG_SOURCE, "Skipped: bytesRead < 0");
                }
                return;
            }

            // Client-traffic-only mode drops every single-byte read outright instead of running
            // the per-buffer filter.
            if (AdviceContext.isClientTrafficOnly()) {
                if (LevoLogger.isDebugEnabled()) {
                    LevoLogger.debug(LOG_SOURCE, "Skipped: single-byte read under traceClientTrafficOnly mode");
                }
                return;
            }

            if (SslSocketCaptureGate.shouldDrop(thisObject)) {
                if (LevoLogger.isDebugEnabled()) {
                    LevoLogger.debug(LOG_SOURCE, "Skipped: capture filter dropped this stream");
                }
                return;
            }

            EventDispatcher dispatcher = EventDispatcher.getInstance();
            if (dispatcher == null) return;

            // The narrowing cast keeps the same 8 bits. For example, 200 becomes (byte) -56.
            byte[] singleByte = new byte[]{(byte) ret};
            if (LevoLogger.isDebugEnabled()) {
                LevoLogger.debug(LOG_SOURCE, "Offering to dispatcher: event=" + EventDispatcher.READ +
                    " (READ), size=1");
            }
            dispatcher.offer(EventDispatcher.READ, singleByte, 0, 1, null);
        } catch (Throwable t) {
            if (LevoLogger.isErrorEnabled()) {
                LevoLogger.error(LOG_SOURCE, "Error processing AppInputStream read()", t);
            }
        }
    }
}
