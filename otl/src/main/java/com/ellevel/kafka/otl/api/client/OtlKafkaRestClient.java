/*
 * Wraps a KafkaRestClient so that requests sent over Kafka are traced. The request overloads fill
 * an OtlRestClientContext from a message context or from explicit ids, using a fresh OtlContext
 * when none is given, and the last overload sends it. When the future completes, a CLIENT span
 * named after the topic and URI is opened, marked OK with the raw response or ERROR with the
 * exception, and ended. The message overloads build an OtlMessageClientContext the same way but
 * send it without any span.
 */
package com.ellevel.kafka.otl.api.client;

import com.ellevel.kafka.api.client.KafkaRestClient;
import com.ellevel.kafka.model.ConsumerConf;
import com.ellevel.kafka.model.ProducerConf;
import com.ellevel.kafka.otl.IOtlContext;
import com.ellevel.kafka.otl.OtlConstants;
import com.ellevel.kafka.otl.OtlContext;
import com.ellevel.kafka.otl.model.IOtlMessageContext;
import com.ellevel.kafka.otl.model.client.OtlMessageClientContext;
import com.ellevel.kafka.otl.model.client.OtlRestClientContext;
import com.ellevel.kafka.otl.utils.SpanAttributeUtil;
import com.ellevel.model.kafka.Message;
import com.ellevel.model.responses.Response;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class OtlKafkaRestClient {
  protected final KafkaRestClient kafkaRestClient;
  protected final String responseTopic;
  protected final String srcId;
  protected final Tracer tracer;

  public OtlKafkaRestClient(OpenTelemetry openTelemetry,
                            ObjectMapper om,
                            String responseTopic,
                            String srcId,
                            ProducerConf producerConfig,
                            ConsumerConf consumerConfig) {

    this.kafkaRestClient = new KafkaRestClient(om, producerConfig, consumerConfig);
    this.responseTopic = responseTopic;
    // The tracer is named after the runtime class, so a subclass gets a tracer under its own
    // simple name.
    this.tracer = openTelemetry.getTracer(this.getClass().getSimpleName());
    this.srcId = srcId;
  }

  public <B, R> CompletableFuture<R> sendRequest(IOtlMessageContext<?> ctx,
                                                 String topic,
                                                 String uri,
                                                 B body,
                                                 Integer timeout,
                                                 TypeReference<Response<R>> typeReference) {
    // The transaction and request ids come from the incoming message, and its OtlContext is
    // reused, so spans nest under its current span.
    return sendRequest(ctx.getOtlContext(),
      topic, uri, body,
      ctx.getMessage().getTransactionId(),
      ctx.getMessage().getRId(),
      timeout, typeReference);

  }

  public <B, R> CompletableFuture<R> sendRequest(IOtlContext otlContext,
                                                 String topic,
                                                 String uri,
                                                 B body,
                                                 String txtId,
                                                 String rid,
                                                 Integer timeout,
                                                 TypeReference<Response<R>> typeReference) {
    OtlRestClientContext<B, R> ctx = new OtlRestClientContext<>(defaultCtx(otlContext), topic, uri,
      body, txtId, rid,
      responseTopic, srcId, timeout,
      typeReference);
    return sendRequest(ctx);
  }

  public <B, R> CompletableFuture<R> sendRequest(OtlRestClientContext<B, R> ctx) {
    try {
      CompletableFuture<R> fut = kafkaRestClient.sendRequest(ctx);
      // handle runs on the thread that completes the future and changes ctx's span path there; an
      // exception thrown inside it makes the returned future fail.
      return fut.handle((result, error) -> {
        if (error != null) {
          // A wrapping CompletionException is unwrapped so that the recorded exception is its
          // cause; reThrow always throws, so the lines after this block run only when there is no
          // cause.
          if (error instanceof CompletionException) {
            CompletionException ce = (CompletionException) error;
            if (ce.getCause() != null) {
              handleError(ctx, ce.getCause());
              reThrow(error);
            }
          }
          handleError(ctx, error);
          reThrow(error);
        }
        // The span is opened only once the response has arrived, so its start time is the
        // completion time, not the moment the request was sent.
        Span span = createSpan(ctx);
        span.setStatus(StatusCode.OK);
        span.setAttribute(OtlConstants.REQUEST_RESPONSE, ctx.getRawResponse());
        ctx.getOtlContext().endCurrentSpan();
        return result;
      });
    } catch (Exception e) {
      handleError(ctx, e);
      CompletableFuture<R> fut = new CompletableFuture<>();
      fut.completeExceptionally(e);
      return fut;
    }
  }

  public <B> void sendMessage(IOtlMessageContext<?> ctx,
                              String topic,
                              String uri,
                              B body) throws JsonProcessingException {
    sendMessage(ctx.getOtlContext(),
      topic, uri, body,
      ctx.getMessage().getTransactionId(),
      ctx.getMessage().getRId());

  }

  public <B> void sendMessage(IOtlContext otlContext,
                              String topic,
                              String uri,
                              B body,
                              String txtId,
                              String rid) throws JsonProcessingException {
    OtlMessageClientContext<B> ctx = new OtlMessageClientContext<>(defaultCtx(otlContext),
      topic, uri,
      body, txtId, rid, srcId);
    sendMessage(ctx);
  }

  public <B> void sendMessage(OtlMessageClientContext<B> ctx) throws JsonProcessingException {
    // No span is created here; a JsonProcessingException from the client passes straight to the
    // caller.
    kafkaRestClient.sendMessage(ctx);
  }

  protected void reThrow(Throwable throwable) {
    // Unchecked exceptions are thrown as they are; checked ones are wrapped in RuntimeException
    // because the handle lambda cannot throw them.
    if (throwable instanceof RuntimeException) {
      throw (RuntimeException) throwable;
    }
    throw new RuntimeException(throwable);
  }

  /**
   * Opens a CLIENT span under the context's current span and pushes it onto the span path; callers
   * must end it with endCurrentSpan to pop it again.
   */
  protected <B, R> Span createSpan(OtlRestClientContext<B, R> ctx) {
    Message<B> message = ctx.getMessage();
    SpanBuilder spanBuilder = ctx.getOtlContext()
      .createSpanBuilder(getSpanName(ctx.getTopic(), message));
    spanBuilder.setSpanKind(SpanKind.CLIENT);
    Span span = ctx.getOtlContext().createSpan(spanBuilder);
    SpanAttributeUtil.setRid(span, message);
    SpanAttributeUtil.setBasicMessageAttribute(span, message);
    span.setAttribute(OtlConstants.REQUEST_RAW, ctx.getRawMessage());
    return span;
  }

  /**
   * Opens a CLIENT span, records e, marks it ERROR and ends it at once, popping it from the span
   * path.
   */
  protected <B, R> void handleError(OtlRestClientContext<B, R> ctx, Throwable e) {
    Span span = createSpan(ctx);
    span.recordException(e);
    span.setStatus(StatusCode.ERROR);
    ctx.getOtlContext().endCurrentSpan();
  }

  /**
   * For example, topic "orders" and URI "/users" give "send:orders:/users".
   */
  protected String getSpanName(String topic, Message<?> msg) {
    return String.format("send:%s:%s", topic, msg.getUri());
  }

  protected IOtlContext defaultCtx(IOtlContext ctx) {
    // A fresh OtlContext has no current span, so the request's span starts a new trace with no
    // parent.
    if (ctx == null) {
      return new OtlContext(tracer);
    }
    return ctx;
  }
}
