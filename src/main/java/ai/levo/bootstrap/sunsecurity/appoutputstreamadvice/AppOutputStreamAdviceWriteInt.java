package ai.levo.bootstrap.sunsecurity.appoutputstreamadvice;

import ai.levo.bootstrap.dispatch.AdviceContext;
import ai.levo.bootstrap.dispatch.EventDispatcher;
import ai.levo.bootstrap.sunsecurity.SslSocketCaptureGate;
import ai.levo.bootstrap.utils.LevoLogger;

import net.bytebuddy.asm.Advice;

/**
 * Enter advice for write(int). A single byte is offered before the write runs.
 */
public class AppOutputStreamAdviceWriteInt {
    private static final String LOG_SOURCE = "SunSecurity.AppOutputStreamAdviceWriteInt";

    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.Argument(0) int b,
                              @Advice.This Object thisObject) {
        try {
            if (LevoLogger.isDebugEnabled()) {
                LevoLogger.debug(LOG_SOURCE, "Entry: write(int) value=" + b);
            }

            // Client-traffic-only mode drops every single-byte write without consulting the
            // per-buffer filter.
            if (AdviceContext.isClientTrafficOnly()) {
                if (LevoLogger.isDebugEnabled()) {
                    LevoLogger.debug(LOG_SOURCE, "Skipped: single-byte write under traceClientTrafficOnly mode");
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

            // Only the low 8 bits are kept, matching what write(int) sends. For example, 0x141
            // becomes 0x41.
            byte[] singleByte = new byte[]{(byte) b};
            if (LevoLogger.isDebugEnabled()) {
                LevoLogger.debug(LOG_SOURCE, "Offering to dispatcher: event=" + EventDispatcher.WRITE +
                    " (WRITE), size=1");
            }
            dispatcher.offer(EventDispatcher.WRITE, singleByte, 0, 1, null);
        } catch (Throwable t) {
            if (LevoLogger.isErrorEnabled()) {
                LevoLogger.error(LOG_SOURCE, "Error processing AppOutputStream write(int)", t);
            }
        }
    }
}
