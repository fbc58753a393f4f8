package ai.levo.agent;

import ai.levo.bootstrap.dispatch.EventDispatcher;
import ai.levo.bootstrap.sunsecurity.SslSocketCaptureGate;
import ai.levo.bootstrap.sunsecurity.appinputstreamadvice.AppInputStreamAdviceReadByteArray;
import ai.levo.bootstrap.sunsecurity.appinputstreamadvice.AppInputStreamAdviceReadByteArrayOffset;
import ai.levo.bootstrap.sunsecurity.appinputstreamadvice.AppInputStreamAdviceReadNoArg;
import ai.levo.bootstrap.sunsecurity.appoutputstreamadvice.AppOutputStreamAdviceWriteByteArray;
import ai.levo.bootstrap.sunsecurity.appoutputstreamadvice.AppOutputStreamAdviceWriteByteArrayOffset;
import ai.levo.bootstrap.sunsecurity.appoutputstreamadvice.AppOutputStreamAdviceWriteInt;
import ai.levo.bootstrap.utils.AgentMetrics;
import ai.levo.bootstrap.utils.LevoLogger;

import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.Set;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;

import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * The -javaagent entry point. The jar is on the boot class path too, so the advice that Byte Buddy
 * inlines into java.base reaches ai.levo.bootstrap.
 */
public class Agent {
    private static final String LOG_SOURCE = "Agent";

    public static void premain(String args, Instrumentation inst) throws Exception {
        // The gate reads SSLSocketImpl's streams' this$0 field.
        inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
            Map.of("sun.security.ssl", Set.of(SslSocketCaptureGate.class.getModule())), Set.of(), Map.of());

        EventDispatcher dispatcher = EventDispatcher.start(System.getProperty("capture.eventsFile", "capture-events.log"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                dispatcher.shutdown();
            } catch (Exception e) {
                if (LevoLogger.isErrorEnabled()) LevoLogger.error(LOG_SOURCE, "Cannot drain the events file", e);
            }
            if (LevoLogger.isInfoEnabled()) LevoLogger.info(LOG_SOURCE, AgentMetrics.summary());
        }));

        new AgentBuilder.Default()
            .ignore(nameStartsWith("net.bytebuddy."))
            .disableClassFormatChanges()
            .type(named("sun.security.ssl.SSLSocketImpl$AppInputStream"))
            .transform(advise("read", AppInputStreamAdviceReadNoArg.class, AppInputStreamAdviceReadByteArray.class,
                AppInputStreamAdviceReadByteArrayOffset.class))
            .type(named("sun.security.ssl.SSLSocketImpl$AppOutputStream"))
            .transform(advise("write", AppOutputStreamAdviceWriteInt.class, AppOutputStreamAdviceWriteByteArray.class,
                AppOutputStreamAdviceWriteByteArrayOffset.class, int.class))
            .installOn(inst);
    }

    /** The advices of method(singleArgs...), method(byte[]) and method(byte[],int,int). */
    private static AgentBuilder.Transformer advise(String method, Class<?> single, Class<?> array, Class<?> range,
                                                   Class<?>... singleArgs) {
        return (builder, type, loader, module, domain) -> builder
            .visit(Advice.to(single).on(named(method).and(takesArguments(singleArgs))))
            .visit(Advice.to(array).on(named(method).and(takesArguments(byte[].class))))
            .visit(Advice.to(range).on(named(method).and(takesArguments(byte[].class, int.class, int.class))));
    }
}
