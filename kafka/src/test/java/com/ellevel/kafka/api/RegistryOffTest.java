/*
 * Checks behaviour with service-registry announcement turned off through the environment. The
 * server must still answer a registry request with its metadata, and must write nothing to the
 * registry topic itself. A per-JVM broker means the registry topic holds only this test's records.
 */
package com.ellevel.kafka.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellevel.kafka.TestKafka;
import com.ellevel.kafka.api.RequestResponseTest.Server;
import com.ellevel.kafka.api.client.KafkaRestClient;
import com.ellevel.kafka.api.controller.AbstractKafkaRestController;
import com.ellevel.kafka.api.stream.KafkaStreamHandler;
import com.ellevel.kafka.model.ServerApiMetaData;
import com.ellevel.kafka.model.stream.StreamContext;
import com.ellevel.kafka.producer.KafkaProducer;
import com.ellevel.model.responses.Response;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;

/**
 * Runs in its own surefire execution, with TRADEX_ENV_DISABLE_SERVICE_REGISTRY=true.
 */
class RegistryOffTest {

    @Test
    void environmentTurnsAnnouncementOff() throws Exception {
        String cluster = TestKafka.name("server");
        // Server from RequestResponseTest under a fresh cluster name; it runs on its own threads,
        // so the instance is not kept.
        new Server(cluster, new HashMap<>(), null);
        KafkaRestClient client = new KafkaRestClient(new ObjectMapper(), TestKafka.producer("client", "c1"), TestKafka.consumer(TestKafka.name("cl")));
        // Registry request with a null body, answered within 30 s or failing.
        ServerApiMetaData metadata = client.sendRequest(cluster, AbstractKafkaRestController.SERVICE_REGISTRY_URI, null, "tx", "r", null,
                new TypeReference<Response<ServerApiMetaData>>() {
                }).get(30, TimeUnit.SECONDS);
        // A reply naming the server's cluster shows the registry uri still answers with
        // announcement off.
        assertEquals(cluster, metadata.getClusterId());

        // A keyless marker record whose data names cluster "end" is written and flushed once the
        // server has already answered.
        new KafkaProducer<String, String>(TestKafka.servers(), "raw", null, true).send(new ProducerRecord<>(
                AbstractKafkaRestController.SERVICE_REGISTRY_TOPIC, "{\"uri\":\"/end\",\"data\":{\"clusterId\":\"end\"}}"));
        BlockingQueue<String> announced = new LinkedBlockingQueue<>();
        // A fresh group reading from the earliest offset sees every record on the registry topic
        // from its start.
        new KafkaStreamHandler<ServerApiMetaData>(new TypeReference<>() {
        }, new ObjectMapper(), TestKafka.consumer(TestKafka.name("registry")), List.of(AbstractKafkaRestController.SERVICE_REGISTRY_TOPIC)) {
            @Override
            protected void handle(StreamContext<ServerApiMetaData> ctx) {
                announced.add(ctx.getMessage().getData().getClusterId());
            }
        };
        // If the server had announced itself before the marker was written, its record would be
        // read first, so "end" coming first shows it did not.
        assertEquals("end", TestKafka.next(announced));
    }
}
