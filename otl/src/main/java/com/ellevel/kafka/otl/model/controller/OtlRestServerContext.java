/*
 * Server-side request context pairing a handler message with its Kafka record and a tracing
 * context. Instances come from the constructor, from create for requests built in-process, from a
 * stream context via from, or from an existing context via to, which changes the body type; in
 * each route the tracing context and record are handed on by reference.
 */
package com.ellevel.kafka.otl.model.controller;

import com.ellevel.kafka.model.controller.RequestContext;
import com.ellevel.kafka.model.controller.RequestHandlerMessage;
import com.ellevel.kafka.otl.IOtlContext;
import com.ellevel.kafka.otl.OtlContext;
import com.ellevel.kafka.otl.model.IOtlMessageContext;
import com.ellevel.kafka.otl.model.stream.OtlStreamContext;

import io.opentelemetry.api.trace.Tracer;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class OtlRestServerContext<B> extends RequestContext<B> implements IOtlMessageContext<B> {
    private final IOtlContext otlContext;

    /**
     * Uses txId as the transaction, request and message id, and attaches a fresh record with empty
     * topic, key and value at partition 0, offset 0, since the caller supplies no consumed record.
     */
    public static <B> OtlRestServerContext<B> create(Tracer tracer, String txId, String uri, B body) {
        RequestHandlerMessage<B> m = new RequestHandlerMessage<>();
        m.setData(body);
        m.setUri(uri);
        m.setTransactionId(txId);
        m.setRId(txId);
        m.setMessageId(txId);
        return new OtlRestServerContext<>(new OtlContext(tracer), m,
                new ConsumerRecord<>("", 0, 0L, "", ""));
    }

    public OtlRestServerContext(IOtlContext otlContext, RequestHandlerMessage<B> origin,
            ConsumerRecord<String, String> rawRequest) {
        super(origin, rawRequest);
        this.otlContext = otlContext;
    }

    public static <B> OtlRestServerContext<B> from(OtlStreamContext<B> streamContext) {
        RequestHandlerMessage<B> m = new RequestHandlerMessage<>();
        // clone receives the new message and the stream message's own data, so the body type stays
        // B.
        streamContext.getMessage().clone(m, streamContext.getMessage().getData());
        return new OtlRestServerContext<>(streamContext.getOtlContext(), m,
                streamContext.getRecord());
    }

    public <C> OtlRestServerContext<C> to(C data) {
        // Keeps the tracing context and raw record, replacing only the origin message with one
        // carrying the new body.
        return new OtlRestServerContext<>(this.otlContext, this.origin.clone(data), this.rawRequest);
    }

    @Override
    public IOtlContext getOtlContext() {
        return otlContext;
    }

}
