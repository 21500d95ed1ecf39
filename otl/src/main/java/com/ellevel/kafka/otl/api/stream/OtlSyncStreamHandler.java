/*
 * Base for traced stream handlers that process each message synchronously. Because it returns
 * itself as the processor, OtlStreamHandler.handle calls process directly. The span ends when
 * process returns or throws.
 */
package com.ellevel.kafka.otl.api.stream;

import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.otl.model.stream.IProcessor;
import com.ellevel.kafka.otl.model.stream.ISyncProcessor;
import com.ellevel.kafka.otl.model.stream.OtlStreamContext;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.OpenTelemetry;

import java.util.List;

import lombok.NonNull;

public abstract class OtlSyncStreamHandler<T> extends OtlStreamHandler<T> implements ISyncProcessor<T> {
    public OtlSyncStreamHandler(@NonNull OpenTelemetry openTelemetry, String otlName, boolean usingSpanNameWithUrl, TypeReference<Message<T>> typeReference, ObjectMapper om, ConsumerConf consumerConfig, List<String> topics) {
        super(openTelemetry,otlName, usingSpanNameWithUrl, typeReference, om, consumerConfig, topics);
    }

    @Override
    protected IProcessor<T> getProcessor() {
        // Safe to return during superclass construction, since it touches no subclass state.
        return this;
    }

    @Override
    public abstract void process(OtlStreamContext<T> ctx);
}
