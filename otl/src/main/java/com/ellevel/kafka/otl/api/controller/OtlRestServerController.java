/*
 * Adds OpenTelemetry tracing to a Kafka request/response controller by wrapping the hooks of
 * AbstractKafkaRestController. createContext opens a SERVER span for each request and stores it in
 * an OtlRestServerContext. The span stays open while the base class handles the request. It is
 * closed by sendResponse or handleResponseJsonError. A request whose URI fails to parse gets its
 * own span, which is opened and ended at once.
 */
package com.ellevel.kafka.otl.api.controller;

import com.ellevel.kafka.api.controller.AbstractKafkaRestController;
import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.model.ProducerConf;
import com.ellevel.kafka.model.controller.RequestContext;
import com.ellevel.kafka.model.controller.RequestHandlerMessage;
import com.ellevel.kafka.model.controller.UriParsingException;
import com.ellevel.kafka.otl.OtlConstants;
import com.ellevel.kafka.otl.OtlContext;
import com.ellevel.kafka.otl.model.controller.OtlRestServerContext;
import com.ellevel.kafka.otl.utils.SpanAttributeUtil;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;

import lombok.val;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public abstract class OtlRestServerController extends AbstractKafkaRestController {
    protected OpenTelemetry openTelemetry;
    /**
     * Named after this class, so every span from this controller comes from the same
     * instrumentation scope.
     */
    protected final Tracer tracer;
    public OtlRestServerController(OpenTelemetry openTelemetry, ObjectMapper om, ProducerConf producerConfig, ConsumerConf consumerConfig) {
        super(om, producerConfig, consumerConfig);
        this.openTelemetry = openTelemetry;
        tracer = openTelemetry.getTracer(OtlRestServerController.class.getSimpleName());
    }


    /**
     * Each record gets a fresh OtlContext, so span state is never shared between requests; the raw
     * record value is stored on the span.
     */
    protected <B> RequestContext<B> createContext(RequestHandlerMessage<B> msg, ConsumerRecord<String, String> record) {
        val otlContext = new OtlContext(tracer);
        SpanBuilder spanBuilder = otlContext.createSpanBuilder(msg.getUri());
        spanBuilder.setSpanKind(SpanKind.SERVER);
        spanBuilder.setAttribute(OtlConstants.REQUEST_RAW, record.value());
        // The parent must be set on the builder before the span starts, which links this span to
        // the trace carried in the message.
        SpanAttributeUtil.setParent(spanBuilder, msg);

        Span span = otlContext.createSpan(spanBuilder);

        SpanAttributeUtil.setBasicMessageAttribute(span, msg);
        SpanAttributeUtil.setRid(span, msg);

        // The span is closed only by the hooks below, and only when they receive this context
        // type.
        return new OtlRestServerContext<B>(otlContext, msg, record);
    }

    @Override
    protected void handleUriParsingException(UriParsingException e, ConsumerRecord<String, String> record) {
        super.handleUriParsingException(e, record);
        // Without a parsed message there is no URI to name the span after, so nothing is traced.
        if (e.getMsg() != null) {
            val spanBuilder = tracer.spanBuilder(e.getMsg().getUri())
                    .setSpanKind(SpanKind.SERVER);
            SpanAttributeUtil.setParent(spanBuilder, e.getMsg());
            val span = spanBuilder.startSpan();
            SpanAttributeUtil.setRid(span, e.getMsg());
            SpanAttributeUtil.setBasicMessageAttribute(span, e.getMsg());
            // This span is never stored in a context, so it is marked failed and ended here.
            span.recordException(e);
            span.setStatus(StatusCode.ERROR);
            span.end();
        }
    }

    @Override
    protected <B> void sendResponse(RequestContext<B> ctx, Message<?> msgResponse, String msgKey, String rawMsg) {
        super.sendResponse(ctx, msgResponse, msgKey, rawMsg);
        // Any other context type carries no span, so only the base behaviour applies.
        if (ctx instanceof OtlRestServerContext<B> context) {
            if (context.getError() != null) {
                context.getOtlContext().getSpan().setStatus(StatusCode.ERROR);
                context.getOtlContext().getSpan().recordException(context.getError());
            } else {
                // On success the raw response text sits on the span next to the raw request.
                context.getOtlContext().getSpan().setAttribute(OtlConstants.REQUEST_RESPONSE, context.getRawResponse());
                context.getOtlContext().getSpan().setStatus(StatusCode.OK);
            }
            // Ends the span opened in createContext, in both the error and the success case.
            context.getOtlContext().endCurrentSpan();
        }

    }

    @Override
    protected <B> void handleResponseJsonError(RequestContext<B> ctx, Message<?> response, JsonProcessingException e) {
        super.handleResponseJsonError(ctx, response, e);
        if (ctx instanceof OtlRestServerContext<B> context) {
            context.getOtlContext().getSpan().setStatus(StatusCode.ERROR);
            // Marks the request span failed, records the error held by the context, then ends the
            // span.
            context.getOtlContext().getSpan().recordException(context.getError());
            context.getOtlContext().endCurrentSpan();
        }
    }
}
