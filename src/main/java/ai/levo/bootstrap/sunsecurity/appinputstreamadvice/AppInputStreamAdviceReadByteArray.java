package ai.levo.bootstrap.sunsecurity.appinputstreamadvice;

import ai.levo.bootstrap.dispatch.AdviceContext;
import ai.levo.bootstrap.dispatch.EventDispatcher;
import ai.levo.bootstrap.sunsecurity.SslSocketCaptureGate;
import ai.levo.bootstrap.utils.LevoLogger;

import java.nio.charset.StandardCharsets;

import net.bytebuddy.asm.Advice;

/**
 * Exit advice for read(byte[]). It runs after the call returns and forwards the bytes just read to
 * the dispatcher unless a filter drops them.
 */
public class AppInputStreamAdviceReadByteArray {
    private static final String LOG_SOURCE = "SunSecurity.AppInputStreamAdviceReadByteArray";

    @Advice.OnMethodExit(suppress = Throwable.class)
    public static void onReadByteArray(@Advice.Argument(0) byte[] buf,
                                      @Advice.Return int ret,
                                      @Advice.This Object thisObject) {
        try {
            if (LevoLogger.isDebugEnabled()) {
                LevoLogger.debug(LOG_SOURCE, "Entry: read(byte[]) ret=" + ret +
                    ", bufferLength=" + (buf != null ? buf.length : -1));
            }

            // ret is a byte count. Zero or -1 (end of stream) means there is nothing new, so the
            // buffer is never inspected.
            if (ret <= 0) {
                if (LevoLogger.isDebugEnabled()) {
                    LevoLogger.debug(LOG_SOURCE, "Skipped: bytesRead <= 0");
                }
                return;
            }

            // Log data preview
            if (LevoLogger.isDebugEnabled()) {
                // This overload fills from index 0. The preview decodes at most 200 bytes, so a
                // cut can split a multi-byte UTF-8 character.
                String preview = new String(buf, 0, Math.min(ret, 200), StandardCharsets.UTF_8)
                    .replace("\r\n", "\\r\\n");
                LevoLogger.debug(LOG_SOURCE, "Data read: " + LevoLogger.formatBytes(ret) +
                    ", preview=" + LevoLogger.truncate(preview, 100));
            }

            // Only the filled slice 0..ret is filtered, not the whole buffer.
            if (AdviceContext.shouldSkipUnderClientTrafficOnly(EventDispatcher.READ, buf, 0, ret)) {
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

            EventDispatcher dispatcher = EventDispatcher.getInstance();
            if (dispatcher == null) return;

            if (LevoLogger.isDebugEnabled()) {
                LevoLogger.debug(LOG_SOURCE, "Offering to dispatcher: event=" + EventDispatcher.READ +
                    " (READ), size=" + ret);
            }
            dispatcher.offer(EventDispatcher.READ, buf, 0, ret, null);
        } catch (Throwable t) {
            // Logs the failure before it is swallowed, so a capture error never reaches the
            // application's read.
            if (LevoLogger.isErrorEnabled()) {
                LevoLogger.error(LOG_SOURCE, "Error processing AppInputStream read(byte[])", t);
            }
        }
    }
}
