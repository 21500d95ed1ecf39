/*
 * Traces each consumed Kafka message with an OpenTelemetry CONSUMER span. createContext gives
 * every record a fresh OtlContext. handle then opens the span, links it to the trace carried in
 * the message and runs the processor that the subclass supplies. How the span is closed depends on
 * the processor type. A synchronous processor ends it when it returns or throws. An asynchronous
 * one ends it when its future completes.
 */
package com.ellevel.kafka.otl.api.stream;

import com.ellevel.kafka.api.stream.AbstractKafkaStreamHandler;
import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.otl.OtlContext;
import com.ellevel.kafka.otl.model.stream.IASyncProcessor;
import com.ellevel.kafka.otl.model.stream.IProcessor;
import com.ellevel.kafka.otl.model.stream.ISyncProcessor;
import com.ellevel.kafka.otl.model.stream.OtlStreamContext;
import com.ellevel.kafka.otl.utils.SpanAttributeUtil;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import lombok.NonNull;
import lombok.val;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.jetbrains.annotations.NotNull;

public abstract class OtlStreamHandler<T> extends AbstractKafkaStreamHandler<T, OtlStreamContext<T>> {
    private final Tracer tracer;
    private final IProcessor<T> processor;
    /**
     * Defaults to the runtime subclass name; the constructor replaces it when otlName is non-null.
     */
    private String name = this.getClass().getSimpleName();
    /**
     * Chosen once in the constructor; the lambdas read name when called, so the otlName override
     * still applies.
     */
    private final Function<OtlStreamContext<T>, String> getSpanName;

    public OtlStreamHandler(@NonNull OpenTelemetry openTelemetry,
                            String otlName,
                            boolean usingSpanNameWithUrl,
                            TypeReference<Message<T>> typeReference,
                            ObjectMapper om,
                            ConsumerConf consumerConfig,
                            List<String> topics
    ) {
        super(typeReference, om, consumerConfig, topics);

        tracer = openTelemetry.getTracer(OtlStreamHandler.class.getSimpleName());
        // Called from this constructor before the subclass constructor body runs, so
        // implementations must not rely on subclass fields.
        processor = getProcessor();
        if (usingSpanNameWithUrl) {
            getSpanName = (OtlStreamContext<T> ctx) -> urlSpanName(ctx);
        } else {
            getSpanName = (OtlStreamContext<T> ctx) -> noUrlSpanName(ctx);
        }
        if (otlName != null) {
            name = otlName;
        }
    }

    protected String noUrlSpanName(OtlStreamContext<T> ctx) {
        return name;
    }

    protected abstract IProcessor<T> getProcessor();

    protected String urlSpanName(OtlStreamContext<T> ctx) {
        // For example, name "OrderHandler" and URI "/orders/create" give the span name
        // "OrderHandler:/orders/create".
        return name + ":" + ctx.getMessage().getUri();
    }


    @Override
    protected OtlStreamContext<T> createContext(Message<T> message, ConsumerRecord<String, String> consumerRecord) {
        val otlContext = new OtlContext(tracer);
        return new OtlStreamContext<T>(message, consumerRecord, otlContext);
    }

    @Override
    protected void handle(@NotNull OtlStreamContext<T> ctx) {
        SpanBuilder spanBuilder = ctx.getOtlContext().createSpanBuilder(getSpanName.apply(ctx));
        spanBuilder.setSpanKind(SpanKind.CONSUMER);
        SpanAttributeUtil.setParent(spanBuilder, ctx.getMessage());
        Span span = ctx.getOtlContext().createSpan(spanBuilder);
        SpanAttributeUtil.setRid(span, ctx.getMessage());
        SpanAttributeUtil.setBasicMessageAttribute(span, ctx.getMessage());
        // Any processor that is not an ISyncProcessor is treated as an IASyncProcessor.
        if (processor instanceof ISyncProcessor) {
            try {
                ((ISyncProcessor) processor).process(ctx);
                span.setStatus(StatusCode.OK);
            } catch (Exception e) {
                span.setStatus(StatusCode.ERROR);
                span.recordException(e);
                // Passed on, so the base handler's handleProcessError sees the failure.
                throw e;
            } finally {
                // Runs on both success and failure, so the sync path always ends the span before
                // handle returns.
                span.end();
            }
        } else {//CompletableFuture
            try {
                // handle returns without waiting for the future.
                CompletableFuture<Void> fut = ((IASyncProcessor) processor).process(ctx);
                // The callback runs on whichever thread completes the future, and ends the span
                // there.
                fut.handle((r, e1) -> {
                    if (e1 != null) {
                        span.setStatus(StatusCode.ERROR);
                        span.recordException(e1);
                    } else {
                        span.setStatus(StatusCode.OK);
                    }
                    span.end();
                    return null;
                });
            } catch (Exception e) {
                // Covers a process call that throws before returning a future. The span is failed
                // and ended here, and the exception is not passed on.
                span.setStatus(StatusCode.ERROR);
                span.recordException(e);
                span.end();
            }
        }

    }
}
