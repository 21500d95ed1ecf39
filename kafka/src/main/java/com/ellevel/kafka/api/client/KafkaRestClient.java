/*
 * Runs request/reply over Kafka. sendRequest stores a RestClientContext and a TimeoutData under
 * the message id, sends the JSON, then schedules the timeout. Replies arrive on this node's
 * response topic through ThreadedKafkaConsumer, which calls handle. parseResponse reads the
 * message id, and processResponse removes both map entries, cancels the timer task and completes
 * the request's future. If no reply comes, responseTimeout clears the entries instead. sendMessage
 * is one-way and registers nothing.
 */
package com.ellevel.kafka.api.client;

import com.ellevel.kafka.consumer.ConsumerHandler;
import com.ellevel.kafka.consumer.ThreadedKafkaConsumer;
import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.model.IMessageContext;
import com.ellevel.kafka.model.ProducerConf;
import com.ellevel.kafka.model.client.MessageClientContext;
import com.ellevel.kafka.model.client.ResponseMessage;
import com.ellevel.kafka.model.client.ResponseMessageDeserializer;
import com.ellevel.kafka.model.client.RestClientContext;
import com.ellevel.kafka.producer.KafkaProducer;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.responses.Response;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;

@Slf4j
public class KafkaRestClient implements ConsumerHandler<String, String> {

    /**
     * Milliseconds used when a request has no timeout of its own: 3 * 60 * 1000 = 180000, three
     * minutes.
     */
    protected int defaultTimeout = 3 * 60 * 1000;
    protected final ObjectMapper om;
    protected final String responseTopic;
    protected final String srcId;
    protected final AtomicInteger msgKey = new AtomicInteger();

    /**
     * Keyed by message id. An entry lives from sendRequest until a reply, a timeout or a failed
     * send removes it.
     */
    protected final ConcurrentHashMap<String, RestClientContext> pendingAsyncRequests = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<String, TimeoutData> timeoutChecks = new ConcurrentHashMap<>();
    protected final KafkaProducer<String, String> producer;
    protected final ThreadedKafkaConsumer<String, String> consumer;
    /**
     * One background thread runs every request's TimeoutData, and close cancels it.
     */
    protected Timer timeoutTimer = new Timer();

    public KafkaRestClient(ObjectMapper om, ProducerConf producerConf, ConsumerConf consumerConf) {
        this.om = om;
        // A reply's data is typed by its pending request. Message ids are unique in the JVM, so an
        // id this client does not hold is passed to the client made before it.
        ResponseMessageDeserializer.objectMapper = om;
        Function<String, TypeReference<Response<?>>> previous = ResponseMessageDeserializer.getClassFromMessageId;
        ResponseMessageDeserializer.getClassFromMessageId = msgId -> {
            RestClientContext pending = pendingAsyncRequests.get(msgId);
            return pending != null ? pending.getTypeReference() : previous == null ? null : previous.apply(msgId);
        };
        // The consumer's cluster id is combined with the producer's node id, so cluster "orders"
        // and node "n1" give "orders.n1.response".
        this.responseTopic = String.format("%s.%s.response", consumerConf.getClusterId(), producerConf.getNodeId());
        this.srcId = producerConf.getClusterId();
        if (producerConf.getProducerProperties() == null) {
            producerConf.setProducerProperties(new Properties());
        }
        producerConf.getProducerProperties().put("batch.size", "1");
        producer = new KafkaProducer<>(producerConf.getKafkaServers(), producerConf.getClusterId(), producerConf.getProducerProperties(), true);

        if (consumerConf.getConsumerProperties() == null) {
            consumerConf.setConsumerProperties(new Properties());
        }
        consumer = new ThreadedKafkaConsumer<>(consumerConf.getKafkaServers(), consumerConf.getClusterId(), Collections.singletonList(responseTopic),
                consumerConf.getConsumerProperties(), this, consumerConf.getMaxThread());
    }

    @Override
    public void handle(ConsumerRecord<String, String> record) {
        String message = record.value();
        try {
            parseResponse(message);
        } catch (JsonProcessingException e) {
            log.error("fail to parse response message {}", message, e);
        }
    }

    protected <R> void parseResponse(String message) throws JsonProcessingException {
        ResponseMessage<R> responseMessage = om.readValue(message, ResponseMessage.class);
        String msgId = responseMessage.getMessageId();
        // A reply without a message id cannot be matched to a request and is dropped.
        if (msgId == null) {
            return;
        }
        // get may return null for an unknown or already cleared id, and processResponse then
        // ignores the reply.
        processResponse(pendingAsyncRequests.get(msgId), responseMessage, message);
    }

    protected <B, R> void processResponse(RestClientContext<B, R> ctx,
            ResponseMessage<R> responseMessage, String rawResponse) {
        if (ctx == null) {
            // no pending request, e.g. it already timed out
            return;
        }
        // Both entries are removed and the timer task cancelled before the future is touched, so a
        // late timeout finds nothing to clear.
        pendingAsyncRequests.remove(responseMessage.getMessageId());
        TimeoutData<?, ?> timeoutData = timeoutChecks.get(responseMessage.getMessageId());
        timeoutChecks.remove(responseMessage.getMessageId());
        if (timeoutData != null) {
            timeoutData.cancel();
        }

        if (ctx.getFuture().isDone()) {
            return;
        }
        ctx.setRawResponse(rawResponse);
        Response<R> response = responseMessage.getData();
        // A non-null status is recorded as an exception first, and the data is then stored and
        // passed to complete. If the future is already done by then, CompletableFuture.complete
        // has no effect.
        if (response.getStatus() != null) {
            ctx.recordException(response.getStatus().create());
        }
        ctx.setResponse(response.getData());
        ctx.getFuture().complete(response.getData());
    }

    /**
     * Runs on the timer thread once the delay passes without a reply. It removes both entries so a
     * late reply is ignored by processResponse.
     */
    protected <B, R> void responseTimeout(TimeoutData<B, R> timeoutData) {
        String msgId = timeoutData.ctx.getMessage().getMessageId();
        pendingAsyncRequests.remove(msgId);
        timeoutChecks.remove(msgId);

        if (timeoutData.ctx.getFuture().isDone()) {
            return;
        }
        timeoutData.ctx.recordException(new TimeoutException());
    }

    public <B, R> CompletableFuture<R> sendRequest(String topic, String uri, B body, IMessageContext<B> ctx, Integer timeout,
            TypeReference<Response<R>> typeReference) {
        return sendRequest(topic, uri, body, ctx.getMessage().getTransactionId(), ctx.getMessage().getRId(), timeout, typeReference);
    }

    public <B, R> CompletableFuture<R> sendRequest(String topic, String uri, B body, String txtId, String rid, Integer timeout,
            TypeReference<Response<R>> typeReference) {
        RestClientContext<B, R> ctx = new RestClientContext<>(topic, uri, body, txtId, rid, responseTopic, srcId, timeout, typeReference);
        return sendRequest(ctx);
    }

    public <B, R> CompletableFuture<R> sendRequest(RestClientContext<B, R> ctx) {
        // A null timeout falls back to 180000 ms, and a timeout of 5000 waits five seconds.
        int timeOut = ctx.getTimeout() == null ? defaultTimeout : ctx.getTimeout();
        Message<B> message = ctx.getMessage();
        TimeoutData<B, R> timeoutData = new TimeoutData<>(ctx);
        // The context is registered before sending, so a reply that arrives before send returns
        // still finds its entry.
        pendingAsyncRequests.put(message.getMessageId(), ctx);
        timeoutChecks.put(message.getMessageId(), timeoutData);
        try {
            send(ctx);
            // The timeout starts only after send returns. A failure in send drops both entries and
            // is returned through recordException instead.
            timeoutTimer.schedule(timeoutData, timeOut);
        } catch (Exception e) {
            pendingAsyncRequests.remove(message.getMessageId());
            timeoutChecks.remove(message.getMessageId());
            return ctx.recordException(e);
        }
        return ctx.getFuture();
    }

    public <B> void sendMessage(String topic, String uri, B body, IMessageContext<B> ctx) throws JsonProcessingException {
        sendMessage(topic, uri, body, ctx.getMessage().getTransactionId(), ctx.getMessage().getRId());
    }

    public <B> void sendMessage(String topic, String uri, B body, String txtId, String rid) throws JsonProcessingException {
        MessageClientContext<B> ctx = new MessageClientContext<>(topic, uri, body, txtId, rid, srcId);
        sendMessage(ctx);
    }

    public <B> void sendMessage(MessageClientContext<B> ctx) throws JsonProcessingException {
        send(ctx);
    }

    /**
     * Stops the timeout timer, the reply consumer and the producer.
     */
    public void close() {
        // Cancelling the timer first keeps timeouts from firing while the consumer and producer
        // shut down.
        timeoutTimer.cancel();
        consumer.stop();
        producer.close();
    }

    // ---- protected api

    protected <B> void send(MessageClientContext<B> ctx) throws JsonProcessingException {
        Message<B> message = ctx.getMessage();
        String messageKey = message.getMessageKey();
        // The counter is per instance, so two clients can produce the same generated key.
        if (messageKey == null) {
            messageKey = msgKey.incrementAndGet() + "";
        }
        String rawMessage = om.writeValueAsString(message);
        // The exact JSON sent is kept on the context along with the reply later stored by
        // processResponse.
        ctx.setRawMessage(rawMessage);
        producer.send(new ProducerRecord<String, String>(ctx.getTopic(), messageKey,
                rawMessage));
    }

    /**
     * A TimerTask can be scheduled only once, so sendRequest creates a new one for each request.
     * As an inner class, it calls back into its enclosing client.
     */
    protected class TimeoutData<B, R> extends TimerTask {
        RestClientContext<B, R> ctx;

        public TimeoutData(RestClientContext<B, R> ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            KafkaRestClient.this.responseTimeout(this);
        }
    }

}
