/*
 * Publishes one-way messages to Kafka with no reply handling. Each sendMessage call wraps the
 * topic, uri, body and ids in a MessageClientContext. send serializes its Message to JSON with the
 * given ObjectMapper and passes it to the single producer built in the constructor.
 */
package com.ellevel.kafka.api.client;

import com.ellevel.kafka.model.ProducerConf;
import com.ellevel.kafka.model.client.MessageClientContext;
import com.ellevel.kafka.producer.KafkaProducer;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.clients.producer.ProducerRecord;

@Slf4j
public abstract class KafkaBatchClient {

    protected final ObjectMapper om;
    protected final String srcId;
    /**
     * Fallback key source, per instance and safe across threads: the first keyless message gets
     * key "1", the next "2", and so on.
     */
    protected final AtomicInteger msgKey = new AtomicInteger();
    protected final KafkaProducer<String, String> producer;

    public KafkaBatchClient(ObjectMapper om, ProducerConf producerConf) {
        this.om = om;
        this.srcId = producerConf.getClusterId();
        // This changes the caller's ProducerConf in place, so batch.size 1 also stays in that
        // object's properties.
        if (producerConf.getProducerProperties() == null) {
            producerConf.setProducerProperties(new Properties());
        }
        producerConf.getProducerProperties().put("batch.size", "1");
        producer = new KafkaProducer<>(producerConf.getKafkaServers(), producerConf.getClusterId(), producerConf.getProducerProperties(), true);
    }

    public <B> void sendMessage(String topic, String uri, B body, String txtId, String rid) throws JsonProcessingException {
        MessageClientContext<B> ctx = new MessageClientContext<>(topic, uri, body, txtId, rid, srcId);
        sendMessage(ctx);
    }

    public <B> void sendMessage(MessageClientContext<B> ctx) throws JsonProcessingException {
        send(ctx);
    }

    // ---- protected api

    protected <B> void send(MessageClientContext<B> ctx) throws JsonProcessingException {
        Message<B> message = ctx.getMessage();
        String messageKey = message.getMessageKey();
        // A key already set on the Message is kept, and only a null key takes the next counter
        // value.
        if (messageKey == null) {
            messageKey = msgKey.incrementAndGet() + "";
        }
        producer.send(new ProducerRecord<String, String>(ctx.getTopic(), messageKey, om.writeValueAsString(message)));
    }

}
