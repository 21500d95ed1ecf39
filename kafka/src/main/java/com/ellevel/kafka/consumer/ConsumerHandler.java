/*
 * Callback for one consumed record, called by ThreadedKafkaConsumer on its worker threads.
 */
package com.ellevel.kafka.consumer;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public interface ConsumerHandler<K, V> {
    void handle(ConsumerRecord<K, V> record);
}
