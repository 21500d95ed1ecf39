/*
 * Base for traced stream handlers whose processing finishes asynchronously. The handler acts as
 * its own processor, so OtlStreamHandler.handle takes the CompletableFuture branch. There, the
 * consumer span is ended only when the returned future completes.
 */
package com.ellevel.kafka.otl.api.stream;

import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.otl.model.stream.IASyncProcessor;
import com.ellevel.kafka.otl.model.stream.IProcessor;
import com.ellevel.kafka.otl.model.stream.OtlStreamContext;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.OpenTelemetry;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.NonNull;

public abstract class OtlASyncStreamHandler<T> extends OtlStreamHandler<T> implements IASyncProcessor<T> {

    public OtlASyncStreamHandler(@NonNull OpenTelemetry openTelemetry, String otlName, boolean usingSpanNameWithUrl, TypeReference<Message<T>> typeReference, ObjectMapper om, ConsumerConf consumerConfig, List<String> topics) {
        super(openTelemetry, otlName, usingSpanNameWithUrl, typeReference, om, consumerConfig, topics);
    }

    @Override
    protected IProcessor<T> getProcessor() {
        // Returning this works even though OtlStreamHandler calls it during construction, because
        // it reads no subclass field.
        return this;
    }

    @Override
    public abstract CompletableFuture<Void> process(OtlStreamContext<T> ctx);
}
