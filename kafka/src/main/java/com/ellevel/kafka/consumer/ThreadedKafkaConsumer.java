package com.ellevel.kafka.consumer;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Subscribes to the topics from construction on and hands each record to the handler on a pool of
 * up to maxThread threads (one when maxThread is 0). Keys and values are read as strings unless
 * the properties name other deserializers.
 */
@Slf4j
public class ThreadedKafkaConsumer<K, V> {

    private final KafkaConsumer<K, V> consumer;
    private final ExecutorService workers;
    private volatile boolean running = true;

    public ThreadedKafkaConsumer(String servers, String groupId, List<String> topics, Properties properties,
            ConsumerHandler<K, V> handler, int maxThread) {
        Properties props = new Properties();
        if (properties != null) {
            props.putAll(properties);
        }
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        props.putIfAbsent(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.putIfAbsent(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        consumer = new KafkaConsumer<>(props);
        workers = Executors.newFixedThreadPool(Math.max(1, maxThread));
        Thread poller = new Thread(() -> poll(topics, handler), "consumer-" + groupId + "-" + topics);
        poller.start();
    }

    private void poll(List<String> topics, ConsumerHandler<K, V> handler) {
        try {
            consumer.subscribe(topics);
            while (running) {
                for (ConsumerRecord<K, V> record : consumer.poll(Duration.ofMillis(100))) {
                    workers.execute(() -> {
                        // A failing record is logged and dropped; consumption goes on.
                        try {
                            handler.handle(record);
                        } catch (Exception e) {
                            log.error("fail to handle record {}", record.value(), e);
                        }
                    });
                }
            }
        } catch (WakeupException e) {
            // stop() was called
        } catch (Exception e) {
            log.error("consumer of {} stopped", topics, e);
        } finally {
            consumer.close();
        }
    }

    public void stop() {
        running = false;
        consumer.wakeup();
        workers.shutdown();
    }
}
