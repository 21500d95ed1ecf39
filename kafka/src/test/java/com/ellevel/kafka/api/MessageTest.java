/*
 * Sends items through the rest and batch clients onto a fresh topic. A stream handler subclass
 * queues each decoded context, and the tests check the decoded data, the envelope fields and the
 * record key that arrive. Topic and group names come from TestKafka.name, so tests on the shared
 * broker never read each other's records.
 */
package com.ellevel.kafka.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellevel.kafka.TestKafka;
import com.ellevel.kafka.api.client.KafkaBatchClient;
import com.ellevel.kafka.api.client.KafkaRestClient;
import com.ellevel.kafka.api.stream.KafkaStreamHandler;
import com.ellevel.kafka.model.client.MessageClientContext;
import com.ellevel.kafka.model.stream.StreamContext;
import com.ellevel.kafka.producer.KafkaProducer;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;

class MessageTest {

    public record Item(String name, int count) {
    }

    /**
     * Decodes each record as Message<Item> under a fresh group and passes the context to the test
     * thread.
     */
    static class ItemHandler extends KafkaStreamHandler<Item> {
        final BlockingQueue<StreamContext<Item>> received = new LinkedBlockingQueue<>();

        ItemHandler(String topic) throws Exception {
            super(new TypeReference<Message<Item>>() {
            }, new ObjectMapper(), TestKafka.consumer(TestKafka.name("stream")), List.of(topic));
        }

        @Override
        protected void handle(StreamContext<Item> ctx) {
            // Runs on a consumer thread. The blocking queue hands contexts to the test thread,
            // which waits at most 30 s in TestKafka.next.
            received.add(ctx);
        }
    }

    final ObjectMapper om = new ObjectMapper();

    @Test
    void restClientMessageReachesStreamHandlerDecoded() throws Exception {
        String topic = TestKafka.name("items");
        ItemHandler handler = new ItemHandler(topic);
        KafkaRestClient client = new KafkaRestClient(om, TestKafka.producer("src", "n1"), TestKafka.consumer(TestKafka.name("c")));

        // Topic, uri, data, transaction id and rId; the assertions below check each one on the
        // received envelope.
        client.sendMessage(topic, "/items", new Item("pen", 2), "tx-1", "r-1");

        StreamContext<Item> ctx = TestKafka.next(handler.received);
        assertEquals(new Item("pen", 2), ctx.getMessage().getData());
        assertEquals("/items", ctx.getMessage().getUri());
        assertEquals("tx-1", ctx.getMessage().getTransactionId());
        assertEquals("r-1", ctx.getMessage().getRId());
        // The source id is the cluster id of the producer conf the client was built with.
        assertEquals("src", ctx.getMessage().getSourceId());
        assertEquals("1", ctx.getRecord().key());
    }

    @Test
    void batchClientSendsUnderMessageKeyAndBadRecordIsSkipped() throws Exception {
        String topic = TestKafka.name("items");
        ItemHandler handler = new ItemHandler(topic);
        // The empty braces make an anonymous subclass.
        KafkaBatchClient client = new KafkaBatchClient(om, TestKafka.producer("batch", "n1")) {
        };
        // A record that is not JSON is written first and flushed, so it lies on the topic ahead of
        // both items.
        new KafkaProducer<String, String>(TestKafka.servers(), "raw", null, true)
                .send(new ProducerRecord<>(topic, "x", "not json"));
        MessageClientContext<Item> keyed = new MessageClientContext<>(topic, "/items", new Item("ink", 1), "tx-2", null, "batch");
        // A message key set on the builder becomes the record key, checked below as "k-7".
        keyed.getMsgBuilder().messageKey("k-7");
        client.sendMessage(keyed);
        client.sendMessage(topic, "/items", new Item("cap", 3), "tx-3", null);

        // The first context is the "ink" item, which shows that the undecodable record produced no
        // context at all. The test relies on the two items arriving in send order.
        StreamContext<Item> first = TestKafka.next(handler.received);
        assertEquals(new Item("ink", 1), first.getMessage().getData());
        assertEquals("k-7", first.getRecord().key());
        StreamContext<Item> second = TestKafka.next(handler.received);
        assertEquals(new Item("cap", 3), second.getMessage().getData());
        assertEquals("1", second.getRecord().key());
    }
}
