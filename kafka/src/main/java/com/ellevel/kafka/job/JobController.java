/*
 * Sends job requests to Kafka and consumes their replies from one topic. Outgoing jobs go out as
 * JSON through its own KafkaProducer, keyed by message id. Incoming messages are decoded as
 * JobResponse and routed by uri: heart_bit replies go to heartBitConsumer and result replies to
 * resultConsumer, while any other uri is dropped without notice.
 */
package com.ellevel.kafka.job;

import static com.ellevel.kafka.job.Constants.URI_HEART_BIT;
import static com.ellevel.kafka.job.Constants.URI_RESULT;

import com.ellevel.kafka.api.stream.KafkaStreamHandler;
import com.ellevel.kafka.job.model.JobResponse;
import com.ellevel.kafka.job.model.Request;
import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.model.ProducerConf;
import com.ellevel.kafka.model.stream.StreamContext;
import com.ellevel.kafka.producer.KafkaProducer;
import com.ellevel.model.kafka.Message;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobController extends KafkaStreamHandler<JobResponse<Object>> {

    private static final Logger log = LoggerFactory.getLogger(JobController.class);
    private final Consumer<JobResponse<Object>> heartBitConsumer;
    private final Consumer<JobResponse<Object>> resultConsumer;
    protected final KafkaProducer<String, String> producer;
    protected final String sourceId;
    protected final ObjectMapper objectMapper;
    /**
     * Seeded with the current time in milliseconds and incremented on each sendJob(topic, uri,
     * data) call, so ids start just above the seed; a seed of 1000 gives 1001 first.
     */
    protected final AtomicLong msgId;


    public JobController(ObjectMapper objectMapper
            , ConsumerConf consumerConf
            , ProducerConf producerConf
            , String consumerTopic
            , String sourceId
            , Consumer<JobResponse<Object>> heartBitConsumer
            , Consumer<JobResponse<Object>> resultConsumer) {

        super(new TypeReference<Message<JobResponse<Object>>>() {
        }, objectMapper, consumerConf, Collections.singletonList(consumerTopic));
        msgId = new AtomicLong(System.currentTimeMillis());
        this.heartBitConsumer = heartBitConsumer;
        this.resultConsumer = resultConsumer;
        this.sourceId = sourceId;
        this.objectMapper = objectMapper;


        // Replies come in through the base class's consumer; this producer is used only for
        // outgoing jobs.
        producer = new KafkaProducer<>(producerConf.getKafkaServers(),
                producerConf.getClusterId(),
                producerConf.getProducerProperties(),
                true);

        if (consumerConf.getConsumerProperties() == null) {
            consumerConf.setConsumerProperties(new Properties());

        }
    }


    @Override
    protected void handle(StreamContext<JobResponse<Object>> ctx) {

        Message<JobResponse<Object>> message = ctx.getMessage();
        // getUri() must be non-null; a message without one throws here and reaches
        // handleProcessError through the base handle(record).
        if (message.getUri().equals(URI_HEART_BIT)) {
            heartBitConsumer.accept(message.getData());
        } else if (message.getUri().equals(URI_RESULT)) {
            resultConsumer.accept(message.getData());
        }


    }

    public <T> void sendJob(String topic, String uri, Request<T> data) {

        // The same value serves as the message id and the record key, so records from one instance
        // carry distinct keys.
        String messageId = msgId.incrementAndGet() + "";

        Message<?> msg = Message.builder().uri(uri).sourceId(sourceId).messageId(messageId).data(data).build();

        String msgStr;

        try {
            msgStr = objectMapper.writeValueAsString(msg);
        } catch (JsonProcessingException e) {
            // A serialization failure reaches the caller as an unchecked RuntimeException, and
            // nothing is sent.
            throw new RuntimeException(e);
        }
        producer.send(new ProducerRecord<>(topic, messageId, msgStr));

    }

    /**
     * Sends a message the caller has built; its own messageId becomes the key, and msgId is not
     * advanced.
     */
    public <T> void sendJob(String topic, Message<Request<T>> message) {
        String msgStr;
        try {
            msgStr = objectMapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        producer.send(new ProducerRecord<String, String>(topic, message.getMessageId(), msgStr));
    }
}
