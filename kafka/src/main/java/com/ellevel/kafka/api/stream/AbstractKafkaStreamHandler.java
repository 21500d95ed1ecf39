/*
 * Consumes string Kafka records, decodes each value as a Message of T with the injected
 * ObjectMapper and TypeReference, and passes a context built by the subclass to the abstract
 * handle(C). The constructor builds a ThreadedKafkaConsumer for the given topics, with this object
 * as its record handler and the servers, cluster id, properties and thread count taken from
 * ConsumerConf. Decoding failures and processing failures go to two overridable hooks, which by
 * default only log.
 */
package com.ellevel.kafka.api.stream;

import com.ellevel.kafka.consumer.ConsumerHandler;
import com.ellevel.kafka.consumer.ThreadedKafkaConsumer;
import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.model.stream.StreamContext;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractKafkaStreamHandler<T,C extends StreamContext<T>> implements ConsumerHandler<String, String> {


    private static final Logger log = LoggerFactory.getLogger(AbstractKafkaStreamHandler.class);

    protected final TypeReference<Message<T>> typeReference;
    protected final ObjectMapper om;


    /**
     * Nothing here keeps a reference to the consumer it builds.
     */
    public AbstractKafkaStreamHandler(TypeReference<Message<T>> typeReference, ObjectMapper om, ConsumerConf consumerConf, List<String> topics) {
        this.typeReference = typeReference;
        this.om = om;
        new ThreadedKafkaConsumer<>(
                consumerConf.getKafkaServers(),
                consumerConf.getClusterId(),
                topics,
                consumerConf.getConsumerProperties(),
                this,
                consumerConf.getMaxThread());

    }

    @Override
    public void handle(ConsumerRecord<String, String> record) {
        String msgStr = record.value();
        Message<T> msg;
        // A JsonProcessingException ends the record here, and handle(C) is never called for it.
        try {
            msg = om.readValue(msgStr, typeReference);
        } catch (JsonProcessingException e) {
            handleParsingError(e, record);
            return;
        }

        C ctx = createContext(msg, record);
        // Only exceptions thrown by handle(C) reach handleProcessError; an exception from
        // createContext leaves this method.
        try {
            handle(ctx);

        } catch (Exception e) {
            handleProcessError(e, ctx);
        }


    }


    protected void handleProcessError(Exception e, C ctx) {
        log.error("{} fail to handle request {}", ctx.getId(), ctx.getRecord().value(), e);
    }

    protected void handleParsingError(JsonProcessingException e, ConsumerRecord<String, String> record) {
        log.error("fail to decode {}", record.value());
    }

    protected abstract C createContext(Message<T> msg, ConsumerRecord<String, String> record);

    protected abstract void handle(C ctx);


}
