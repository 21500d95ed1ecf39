/*
 * Stream message context that also holds a tracing context, which to carries into a request
 * context built from the same message and record.
 */
package com.ellevel.kafka.otl.model.stream;

import com.ellevel.kafka.model.controller.RequestHandlerMessage;
import com.ellevel.kafka.model.stream.StreamContext;
import com.ellevel.kafka.otl.IOtlContext;
import com.ellevel.kafka.otl.model.IOtlMessageContext;
import com.ellevel.kafka.otl.model.controller.OtlRestServerContext;
import com.ellevel.model.kafka.Message;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class OtlStreamContext<T> extends StreamContext<T> implements IOtlMessageContext<T> {
    private final IOtlContext otlContext;

    public OtlStreamContext(Message<T> message, ConsumerRecord<String, String> record, IOtlContext otlContext) {
        super(message, record);
        this.otlContext = otlContext;
    }

    /**
     * Builds the handler message from this stream message with the new body, so stream handling
     * can pass work to request handlers under the same tracing context and record.
     */
    public <C> OtlRestServerContext<C> to(C body) {
        return new OtlRestServerContext<>(this.otlContext, RequestHandlerMessage.from(this.getMessage(), body),
                this.getRecord());
    }

    @Override
    public IOtlContext getOtlContext() {
        return otlContext;
    }

}
