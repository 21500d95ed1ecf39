/*
 * Carries one request through its handling. The decoded message and raw record are fixed at
 * construction, while the error, the response and the raw response text are set along the way.
 * getMessage returns the same object as getOrigin.
 */
package com.ellevel.kafka.model.controller;

import com.ellevel.kafka.model.IMessageContext;
import com.ellevel.model.responses.Response;

import lombok.Getter;
import lombok.Setter;
import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * A request being handled: the decoded message, its record, and what was answered.
 */
@Getter
public class RequestContext<B> implements IMessageContext<B> {
    protected final RequestHandlerMessage<B> origin;
    protected final ConsumerRecord<String, String> rawRequest;
    @Setter
    protected Throwable error;
    @Setter
    protected Response<?> response;
    @Setter
    protected String rawResponse;

    public RequestContext(RequestHandlerMessage<B> origin, ConsumerRecord<String, String> rawRequest) {
        this.origin = origin;
        this.rawRequest = rawRequest;
    }

    @Override
    public RequestHandlerMessage<B> getMessage() {
        return origin;
    }
}
