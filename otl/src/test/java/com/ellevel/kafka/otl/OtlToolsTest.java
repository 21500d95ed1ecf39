/*
 * Unit tests for the tracing helpers, run against the in-memory SDK from Traces so that ended
 * spans can be read back. They check three things. An OtlContext nests each new span under the
 * current one and returns to the parent when a span ends. The event and exception builders attach
 * only the attributes they should. Server and stream contexts keep ids, URI, data and the same
 * OtlContext when converted.
 */
package com.ellevel.kafka.otl;

import static io.opentelemetry.api.common.AttributeKey.stringKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ellevel.kafka.otl.model.controller.OtlRestServerContext;
import com.ellevel.kafka.otl.model.stream.OtlStreamContext;
import com.ellevel.model.kafka.Message;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;

class OtlToolsTest {

    /**
     * Tracer from the in-memory SDK, so the spans it makes reach Traces.exporter.
     */
    final Tracer tracer = Traces.otel.getTracer("tools");

    @Test
    void spanPathNestsAndUnwinds() throws Exception {
        OtlContext ctx = new OtlContext(tracer);
        // Started with an empty builder callback while nothing is current, so it begins a new
        // trace.
        Span root = ctx.createSpan("path-root", builder -> {
        });
        // Created while root is current, so it becomes root's child and the new current span.
        Span child = ctx.createSpan(ctx.createSpanBuilder("path-child"));
        assertSame(child, ctx.getSpan());
        ctx.endCurrentSpan();
        assertSame(root, ctx.getSpan());
        ctx.endCurrentSpan();
        // After both ends nothing is current, so path-next is expected to be a root span on a new
        // trace.
        assertNull(ctx.getSpan());
        Span next = ctx.createSpan("path-next", builder -> {
        });
        ctx.endCurrentSpan();

        // The checks run on exported data, which exists only after each span has ended.
        assertEquals(root.getSpanContext().getSpanId(), Traces.await("path-child").getParentSpanId());
        assertEquals(child.getSpanContext().getTraceId(), root.getSpanContext().getTraceId());
        assertFalse(Traces.await("path-next").getParentSpanContext().isValid());
        assertNotEquals(root.getSpanContext().getTraceId(), next.getSpanContext().getTraceId());
    }

    @Test
    void eventAndExceptionBuildersAddTheirAttributes() throws Exception {
        Span span = tracer.spanBuilder("builders").startSpan();
        // null values are expected to be dropped, numbers stored as strings, and addAttrIf pairs
        // kept only when the predicate returns true; EVENT_ACTION is expected to map to the key
        // act.
        OtlEventBuilder.create(span, "step").addAttr(OtlConstants.EVENT_ACTION, "load").addAttr("none", null).addAttr("count", 5)
                .addAttrIf("kept", "yes", b -> true).addAttrIf("dropped", "no", b -> false).createEvent();
        // Becomes the span's second event, carrying the exception type, the message and the extra
        // topic attribute.
        OtlExceptionBuilder.create(span, new IllegalStateException("boom")).addAttr("topic", "t").record();
        span.end();

        SpanData data = Traces.await("builders");
        assertEquals("step", data.getEvents().get(0).getName());
        assertEquals(Map.of(stringKey("act"), "load", stringKey("kept"), "yes", stringKey("count"), "5"),
                data.getEvents().get(0).getAttributes().asMap());
        Attributes error = data.getEvents().get(1).getAttributes();
        assertEquals(List.of("java.lang.IllegalStateException", "boom", "t"), List.of(error.get(stringKey("exception.type")),
                error.get(stringKey("exception.message")), error.get(stringKey("topic"))));
    }

    @Test
    void contextsKeepIdsUriDataAndTrace() {
        OtlRestServerContext<String> created = OtlRestServerContext.create(tracer, "tx-1", "/made", "body");
        // to swaps the data for 5 and keeps the transaction id, message id, URI and the same
        // OtlContext, leaving created's data as it was.
        OtlRestServerContext<Integer> moved = created.to(5);
        // create uses the transaction id as the message id too.
        assertEquals(List.of("tx-1", "tx-1", "/made", 5), List.of(moved.getMessage().getTransactionId(),
                moved.getMessage().getMessageId(), moved.getMessage().getUri(), moved.getMessage().getData()));
        assertEquals("body", created.getMessage().getData());
        assertSame(created.getOtlContext(), moved.getOtlContext());

        Message<String> message = Message.<String>builder().transactionId("tx-2").messageId("m-2").uri("/stream")
                .data("payload").build();
        ConsumerRecord<String, String> record = new ConsumerRecord<>("topic", 0, 3L, "k", "{}");
        OtlStreamContext<String> stream = new OtlStreamContext<>(message, record, new OtlContext(tracer));
        // from copies the stream message's ids, URI and data and keeps its raw record.
        OtlRestServerContext<String> from = OtlRestServerContext.from(stream);
        assertEquals(List.of("tx-2", "m-2", "/stream", "payload"), List.of(from.getMessage().getTransactionId(),
                from.getMessage().getMessageId(), from.getMessage().getUri(), from.getMessage().getData()));
        // Comparing with a freshly built message shows that the stream's own message is unchanged.
        assertEquals(Message.<String>builder().transactionId("tx-2").messageId("m-2").uri("/stream").data("payload").build(),
                stream.getMessage());
        OtlRestServerContext<Integer> to = stream.to(7);
        assertEquals(List.of("tx-2", "/stream", 7), List.of(to.getMessage().getTransactionId(), to.getMessage().getUri(),
                to.getMessage().getData()));
        assertSame(stream.getOtlContext(), to.getOtlContext());
        assertSame(record, from.getRawRequest());
    }
}
