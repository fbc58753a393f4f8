package ai.levo.bootstrap.sunsecurity.appinputstreamadvice;

import ai.levo.bootstrap.dispatch.AdviceContext;
import ai.levo.bootstrap.dispatch.EventDispatcher;
import ai.levo.bootstrap.sunsecurity.SslSocketCaptureGate;
import ai.levo.bootstrap.utils.LevoLogger;

import java.nio.charset.StandardCharsets;

import net.bytebuddy.asm.Advice;

/**
 * Exit advice for read(byte[],off,len). The bytes just read sit in buf[off, off+ret).
 */
public class AppInputStreamAdviceReadByteArrayOffset {
    private static final String LOG_SOURCE = "SunSecurity.AppInputStreamAdviceReadByteArrayOffset";

    @Advice.OnMethodExit(suppress = Throwable.class)
    public static void onReadByteArrayOffset(@Advice.Argument(0) byte[] buf,
                                            @Advice.Argument(1) int off,
                                            @Advice.Argument(2) int len,
                                            @Advice.Return int ret,
                                            @Advice.This Object thisObject) {
        try {
            if (LevoLogger.isDebugEnabled()) {
                LevoLogger.debug(LOG_SOURCE, "Entry: read(byte[],off,len) ret=" + ret +
                    ", off=" + off + ", len=" + len + ", bufferLength=" + (buf != null ? buf.length : -1));
            }

            // This is the same skip rule as read(byte[]): ret <= 0 covers end of stream (-1) and
            // zero-length reads.
            if (ret <= 0) {
                if (LevoLogger.isDebugEnabled()) {
                    LevoLogger.debug(LOG_SOURCE, "Skipped: bytesRead <= 0");
                }
                return;
            }

            // Log data preview
            if (LevoLogger.isDebugEnabled()) {
                // The slice starts at off, not 0. If off and ret fall outside buf, the constructor
                // throws, the catch below logs it, and this read is not captured.
                String preview = new String(buf, off, Math.min(ret, 200), StandardCharsets.UTF_8)
                    .replace("\r\n", "\\r\\n");
                LevoLogger.debug(LOG_SOURCE, "Data read: " + LevoLogger.formatBytes(ret) +
                    ", preview=" + LevoLogger.truncate(preview, 100));
            }

            // ret is passed instead of len, so only the part the read actually filled is filtered
            // and offered.
            if (AdviceContext.shouldSkipUnderClientTrafficOnly(EventDispatcher.READ, buf, off, ret)) {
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
            // The offered range matches the filtered range, buf[off, off+ret).
            dispatcher.offer(EventDispatcher.READ, buf, off, ret, null);
        } catch (Throwable t) {
            if (LevoLogger.isErrorEnabled()) {
                LevoLogger.error(LOG_SOURCE, "Error processing AppInputStream read(byte[],off,len)", t);
            }
        }
    }
}
