/*
 * Fixes the context type of AbstractKafkaStreamHandler to the plain StreamContext, so subclasses
 * supply only the payload type through their TypeReference and implement handle(StreamContext).
 */
package com.ellevel.kafka.api.stream;

import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.model.stream.StreamContext;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KafkaStreamHandler<T> extends AbstractKafkaStreamHandler<T, StreamContext<T>> {


    private static final Logger log = LoggerFactory.getLogger(KafkaStreamHandler.class);


    public KafkaStreamHandler(TypeReference<Message<T>> typeReference, ObjectMapper om, ConsumerConf consumerConf, List<String> topics) {
        super(typeReference, om, consumerConf, topics);
    }

    /**
     * Wraps the decoded message with its source record, which keeps the raw record value available
     * to handleProcessError's log line.
     */
    @Override
    protected StreamContext<T> createContext(Message<T> msg, ConsumerRecord<String, String> record) {
        return new StreamContext<T>(msg, record);
    }

}
