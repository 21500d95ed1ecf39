/*
 * Thin abstract layer over KafkaStreamHandler that passes the type reference, mapper, consumer
 * config and topics straight through. It adds no tracing of its own.
 */
package com.ellevel.kafka.otl.api.stream;

import com.ellevel.kafka.api.stream.KafkaStreamHandler;
import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public abstract class OtlKafkaStreamHandler<T> extends KafkaStreamHandler<T> {


    public OtlKafkaStreamHandler(TypeReference<Message<T>> typeReference, ObjectMapper om, ConsumerConf consumerConfig, List<String> topics) {
        super(typeReference, om, consumerConfig, topics);
    }


}
