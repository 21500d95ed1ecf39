/*
 * Request-reply client context that adds a tracing context to the superclass's topic, body,
 * response topic, timeout and response type; the tracing context is fixed at construction and
 * exposed through its getter.
 */
package com.ellevel.kafka.otl.model.client;

import com.ellevel.kafka.model.IMessageContext;
import com.ellevel.kafka.model.client.RestClientContext;
import com.ellevel.kafka.otl.IOtlContext;
import com.ellevel.model.responses.Response;
import com.fasterxml.jackson.core.type.TypeReference;

import lombok.NonNull;

public class OtlRestClientContext<B, R> extends RestClientContext<B, R> {
    protected final IOtlContext otlContext;

    /**
     * Lombok's NonNull check makes this constructor throw NullPointerException when otlContext is
     * null.
     */
    public OtlRestClientContext(@NonNull IOtlContext otlContext, String topic, String uri, B body, String txtId,
            String rid, String responseTopic, String srcId, Integer timeout,
            TypeReference<Response<R>> typeReference) {
        super(topic, uri, body, txtId, rid, responseTopic, srcId, timeout, typeReference);
        this.otlContext = otlContext;
    }

    /**
     * Takes ids from the current context instead of explicit transaction and request ids, and
     * applies no null check to otlContext.
     */
    public OtlRestClientContext(IOtlContext otlContext, String topic, String uri, B body, String responseTopic,
            String srcId, Integer timeout, TypeReference<Response<R>> typeReference,
            IMessageContext<?> currentContext) {
        super(topic, uri, body, responseTopic, srcId, timeout, typeReference, currentContext);
        this.otlContext = otlContext;
    }

    public IOtlContext getOtlContext() {
        return otlContext;
    }

}
