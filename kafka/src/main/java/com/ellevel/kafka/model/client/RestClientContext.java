/*
 * Adds request and reply state to an outgoing message: a timeout, the TypeReference for decoding
 * the Response, the raw and decoded reply, an error, and a CompletableFuture. If a response topic
 * is given, each constructor puts a ResponseDestination naming it into the builder before the
 * message is built. recordException is the only method here that completes the future.
 */
package com.ellevel.kafka.model.client;

import com.ellevel.kafka.model.IMessageContext;
import com.ellevel.model.kafka.ResponseDestination;
import com.ellevel.model.responses.Response;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.concurrent.CompletableFuture;

public class RestClientContext<B, R> extends MessageClientContext<B> implements IMessageContext<B> {

    /**
     * Boxed, so it may be null.
     */
    private final Integer timeout;
    /**
     * Holds the full Response type for the reply, with R as its payload type.
     */
    private final TypeReference<Response<R>> typeReference;
    protected String rawResponse;
    protected R response;
    protected Throwable error;
    private final CompletableFuture<R> future;

    public RestClientContext(String topic, String uri, B body, String txtId, String rid, String responseTopic, String srcId, Integer timeout, TypeReference<Response<R>> typeReference) {
        super(topic, uri, body, txtId, rid, srcId);
        this.timeout = timeout;
        this.typeReference = typeReference;
        // With a null responseTopic no destination is set and the message carries none.
        if (responseTopic != null) {
            final ResponseDestination responseDestination = new ResponseDestination();
            responseDestination.setTopic(responseTopic);
            msgBuilder.responseDestination(responseDestination);
        }
        // Each context gets its own future, created incomplete.
        future = new CompletableFuture<>();
    }

    /**
     * Same as the other constructor, but the transaction id and rId come from currentContext.
     */
    public RestClientContext(String topic, String uri, B body, String responseTopic, String srcId, Integer timeout, TypeReference<Response<R>> typeReference, IMessageContext<?> currentContext) {
        super(topic, uri, body, srcId, currentContext);
        this.timeout = timeout;
        this.typeReference = typeReference;
        if (responseTopic != null) {
            final ResponseDestination responseDestination = new ResponseDestination();
            responseDestination.setTopic(responseTopic);
            msgBuilder.responseDestination(responseDestination);
        }
        future = new CompletableFuture<>();
    }

    /**
     * Stores the error and fails the future, returning the same future so it can be handed back at
     * once; if the future is already complete, completeExceptionally changes nothing but the
     * stored error is still replaced.
     */
    public CompletableFuture<R> recordException(Throwable error) {
        this.error = error;
        future.completeExceptionally(error);
        return future;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public TypeReference<Response<R>> getTypeReference() {
        return typeReference;
    }

    public CompletableFuture<R> getFuture() {
        return future;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public R getResponse() {
        return response;
    }

    /**
     * Stores the value only; the future is not completed here.
     */
    public void setResponse(R response) {
        this.response = response;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Unlike recordException, this leaves the future untouched.
     */
    public void setError(Throwable error) {
        this.error = error;
    }
}
