/*
 * Static helpers that copy message ids onto an OpenTelemetry span and choose a span's parent from
 * trace ids carried in a message.
 */
package com.ellevel.kafka.otl.utils;

import com.ellevel.kafka.otl.OtlConstants;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.requests.DataRequest;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.context.Context;

public class SpanAttributeUtil {
    public static void setBasicMessageAttribute(Span span, Message<?> msg) {
        // Each attribute is set only when its value is non-null, so an absent id leaves no
        // attribute.
        if (msg.getTransactionId() != null) {
            span.setAttribute(OtlConstants.REQUEST_TX_ID, msg.getTransactionId());
        }
        if (msg.getSourceId() != null) {
            span.setAttribute(OtlConstants.REQUEST_SRC, msg.getSourceId());
        }
        if (msg.getMessageId() != null) {
            span.setAttribute(OtlConstants.REQUEST_M_ID, msg.getMessageId());
        }
        if (msg.getUri() != null) {
            span.setAttribute(OtlConstants.REQUEST_URL, msg.getUri());
        }
    }

    public static void setRid(Span span, Message<?> msg) {
        // The message's own request id wins; the DataRequest body is checked only when it is null,
        // and a body of another type or a null body sets nothing.
        if (msg.getRId() != null) {
            span.setAttribute(OtlConstants.REQUEST_R_ID, msg.getRId());
        } else if (msg.getData() instanceof DataRequest) {
            DataRequest dr = (DataRequest) msg.getData();
            if (dr.getRid() != null) {
                span.setAttribute(OtlConstants.REQUEST_R_ID, dr.getRid());
            }
        }
    }

    public static void setParent(SpanBuilder spanBuilder, Message<?> msg) {
        // Both ids are needed: a message with a span id but no trace id gets setNoParent and
        // starts a new trace. The remote parent is marked sampled, uses default trace state, and
        // is layered over the current context.
        if (msg.getSpanId() != null && msg.getTracerId() != null) {
            SpanContext remoteContext = SpanContext.createFromRemoteParent(msg.getTracerId(), msg.getSpanId(),
                    TraceFlags.getSampled(), TraceState.getDefault());
            spanBuilder.setParent(Context.current().with(Span.wrap(remoteContext)));
        } else {
            spanBuilder.setNoParent();
        }
    }
}
