/*
 * Does the same OpenTelemetry request tracing as OtlRestServerController, but on top of
 * AbstractJobHandler, whose constructor also takes a node id. createContext opens a SERVER span
 * for each request and keeps it in an OtlRestServerContext. sendResponse or
 * handleResponseJsonError then closes that span after the base class has done its work. Heartbeat
 * responses are the exception: sendResponse leaves their span as it is. A URI that fails to parse
 * produces a separate span that is failed and ended immediately.
 */
package com.ellevel.kafka.otl.api.controller;

import static com.ellevel.kafka.job.Constants.URI_HEART_BIT;

import com.ellevel.kafka.job.AbstractJobHandler;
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

public abstract class OtlRestServerWithJobController extends AbstractJobHandler {
    protected OpenTelemetry openTelemetry;
    protected final Tracer tracer;

    public OtlRestServerWithJobController(OpenTelemetry openTelemetry, ObjectMapper om, ProducerConf producerConfig, ConsumerConf consumerConfig, String nodeId) {
        super(om, producerConfig, consumerConfig, nodeId);
        this.openTelemetry = openTelemetry;
        // Uses OtlRestServerController's class name for the tracer, so spans from both controllers
        // share one instrumentation scope name.
        tracer = openTelemetry.getTracer(OtlRestServerController.class.getSimpleName());
    }


    /**
     * Each record gets its own OtlContext, and the raw record value becomes a span attribute.
     */
    protected <B> RequestContext<B> createContext(RequestHandlerMessage<B> msg, ConsumerRecord<String, String> record) {
        val otlContext = new OtlContext(tracer);
        SpanBuilder spanBuilder = otlContext.createSpanBuilder(msg.getUri());
        spanBuilder.setSpanKind(SpanKind.SERVER);
        spanBuilder.setAttribute(OtlConstants.REQUEST_RAW, record.value());
        // The parent is taken from the message before the span starts, so the span joins the
        // caller's trace.
        SpanAttributeUtil.setParent(spanBuilder, msg);

        Span span = otlContext.createSpan(spanBuilder);

        SpanAttributeUtil.setBasicMessageAttribute(span, msg);
        SpanAttributeUtil.setRid(span, msg);

        // The span stays open until sendResponse or handleResponseJsonError receives this context.
        return new OtlRestServerContext<B>(otlContext, msg, record);
    }

    @Override
    protected void handleUriParsingException(UriParsingException e, ConsumerRecord<String, String> record) {
        super.handleUriParsingException(e, record);
        // When the exception holds no message there is no URI to name a span after, so only the
        // base handling runs.
        if (e.getMsg() != null) {
            val spanBuilder = tracer.spanBuilder(e.getMsg().getUri())
                    .setSpanKind(SpanKind.SERVER);
            SpanAttributeUtil.setParent(spanBuilder, e.getMsg());
            val span = spanBuilder.startSpan();
            SpanAttributeUtil.setRid(span, e.getMsg());
            SpanAttributeUtil.setBasicMessageAttribute(span, e.getMsg());
            // This span is not kept anywhere, so it is marked failed and ended in place.
            span.recordException(e);
            span.setStatus(StatusCode.ERROR);
            span.end();
        }
    }

    @Override
    protected <B> void sendResponse(RequestContext<B> ctx, Message<?> msgResponse, String msgKey, String rawMsg) {
        super.sendResponse(ctx, msgResponse, msgKey, rawMsg);
        if (ctx instanceof OtlRestServerContext<B> context) {
            // For a heartbeat response the method returns here, before any status is set or the
            // span is ended.
            if (URI_HEART_BIT.equals(msgResponse.getUri())) {
                return;
            }

            // An error stored on the context makes the span ERROR; otherwise the raw response is
            // attached and the status is OK.
            if (context.getError() != null) {
                context.getOtlContext().getSpan().setStatus(StatusCode.ERROR);
                context.getOtlContext().getSpan().recordException(context.getError());
            } else {
                context.getOtlContext().getSpan().setAttribute(OtlConstants.REQUEST_RESPONSE, context.getRawResponse());
                context.getOtlContext().getSpan().setStatus(StatusCode.OK);
            }
            // Ends the span that createContext opened.
            context.getOtlContext().endCurrentSpan();
        }
    }

    @Override
    protected <B> void handleResponseJsonError(RequestContext<B> ctx, Message<?> response, JsonProcessingException e) {
        super.handleResponseJsonError(ctx, response, e);
        // Only contexts built by createContext carry a span to fail and close.
        if (ctx instanceof OtlRestServerContext<B> context) {
            context.getOtlContext().getSpan().setStatus(StatusCode.ERROR);
            context.getOtlContext().getSpan().recordException(context.getError());
            context.getOtlContext().endCurrentSpan();
        }
    }
}
