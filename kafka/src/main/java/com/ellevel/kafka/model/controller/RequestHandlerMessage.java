package com.ellevel.kafka.model.controller;

import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A request as the server reads it, its data typed by its uri.
 */
@JsonDeserialize(using = RequestHandlerMessageDeserializer.class)
public class RequestHandlerMessage<B> extends Message<B> {

    public static <B> RequestHandlerMessage<B> from(Message<?> message, B body) {
        return message.clone(new RequestHandlerMessage<>(), body);
    }

    @Override
    public <D> RequestHandlerMessage<D> clone(D data) {
        return clone(new RequestHandlerMessage<>(), data);
    }
}
