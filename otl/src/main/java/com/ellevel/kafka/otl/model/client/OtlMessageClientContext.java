/*
 * Client-side message context that carries a tracing context alongside the topic, URI, body and
 * ids handled by its superclass; the tracing context is set once in either constructor and only
 * read back afterwards.
 */
package com.ellevel.kafka.otl.model.client;

import com.ellevel.kafka.model.IMessageContext;
import com.ellevel.kafka.model.client.MessageClientContext;
import com.ellevel.kafka.otl.IOtlContext;

public class OtlMessageClientContext<B> extends MessageClientContext<B> {
    private final IOtlContext otlContext;

    public OtlMessageClientContext(IOtlContext otlContext, String topic, String uri, B body, String txtId, String rid,
            String srcId) {
        super(topic, uri, body, txtId, rid, srcId);
        this.otlContext = otlContext;
    }

    /**
     * Passes the current context to the superclass instead of explicit transaction and request
     * ids.
     */
    public OtlMessageClientContext(IOtlContext otlContext, String topic, String uri, B body, String srcId,
            IMessageContext<?> currentContext) {
        super(topic, uri, body, srcId, currentContext);
        this.otlContext = otlContext;
    }

    public IOtlContext getOtlContext() {
        return otlContext;
    }

}
