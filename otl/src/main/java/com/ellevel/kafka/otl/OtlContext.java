/*
 * Keeps a stack of open spans: each new span is parented to the current one, or to none when the
 * stack is empty, then appended to spanPath and made current; endCurrentSpan ends it and makes its
 * predecessor current again. A builder from createSpanBuilder joins the path only once it is
 * passed to createSpan(SpanBuilder).
 */
package com.ellevel.kafka.otl;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;

import java.util.LinkedList;
import java.util.function.Consumer;

public class OtlContext implements IOtlContext {
  private final Tracer tracer;
  private Span span;

  private final LinkedList<Span> spanPath;

  public OtlContext(Tracer tracer) {
    this.spanPath = new LinkedList<>();
    this.tracer = tracer;
  }

  public SpanBuilder createSpanBuilder(String name) {
    SpanBuilder spanBuilder = tracer.spanBuilder(name);
    if (span != null) {
      spanBuilder.setParent(Context.current().with(span));
    } else {
      spanBuilder.setNoParent();
    }

    return spanBuilder;
  }

  public Span createSpan(SpanBuilder spanBuilder){
    span = spanBuilder.startSpan();
    spanPath.add(span);
    return span;
  }

  public Span createSpan(String name, Consumer<SpanBuilder> process) {
    SpanBuilder spanBuilder = tracer.spanBuilder(name);
    if (span != null) {
      spanBuilder.setParent(Context.current().with(span));
    } else {
      spanBuilder.setNoParent();
    }

    process.accept(spanBuilder);
    span = spanBuilder.startSpan();
    spanPath.add(span);
    return span;
  }

  /**
   * Requires a current span; after the last span is ended, span becomes null because peekLast
   * returns null on an empty list.
   */
  public void endCurrentSpan() {
    this.span.end();
    spanPath.pollLast();
    span = spanPath.peekLast();
  }

  @Override
  public Tracer getTracer() {
    return this.tracer;
  }

  @Override
  public Span getSpan() {
    return this.span;
  }

  /**
   * Returns the field itself, so changes made through it alter the span path.
   */
  public LinkedList<Span> getSpanPath() {
    return this.spanPath;
  }
}
