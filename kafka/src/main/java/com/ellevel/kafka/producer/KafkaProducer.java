/*
 * Wraps the Kafka client producer. The constructor copies the caller's properties, always sets the
 * broker address, and fills in client id and serializers only where none are given. send hands the
 * record over asynchronously and, with flush set, blocks until the buffer is sent.
 */
package com.ellevel.kafka.producer;

import java.util.Properties;

import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Producer whose keys and values are written as strings unless the properties name other
 * serializers. With flush set, each record is sent out before send returns.
 */
@Slf4j
public class KafkaProducer<K, V> {

    private final org.apache.kafka.clients.producer.KafkaProducer<K, V> producer;
    private final boolean flush;

    public KafkaProducer(String servers, String clusterId, Properties properties, boolean flush) {
        Properties props = new Properties();
        if (properties != null) {
            props.putAll(properties);
        }
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        // E.g. cluster "raw" gives "raw-" plus this wrapper's identity hash, so two wrappers in
        // one JVM get different client ids.
        props.putIfAbsent(ProducerConfig.CLIENT_ID_CONFIG, clusterId + "-" + System.identityHashCode(this));
        props.putIfAbsent(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.putIfAbsent(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        this.producer = new org.apache.kafka.clients.producer.KafkaProducer<>(props);
        this.flush = flush;
    }

    public void send(ProducerRecord<K, V> record) {
        // A failed delivery is only logged from the callback; send itself returns without error.
        producer.send(record, (metadata, e) -> {
            if (e != null) {
                log.error("fail to send to {}", record.topic(), e);
            }
        });
        if (flush) {
            // flush waits for every buffered record, not just this one, to be acknowledged or to
            // fail.
            producer.flush();
        }
    }

    public void close() {
        producer.close();
    }
}
