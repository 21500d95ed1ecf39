package com.ellevel.kafka.otl;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.Tracer;

import java.util.function.Consumer;

/**
 * Tracks a tracer and a stack of open spans, the span path; the span on top is the parent of each
 * new span.
 */
public interface IOtlContext {
  Tracer getTracer();

  /**
   * Returns the span most recently created and not yet ended.
   */
  Span getSpan();

  /**
   * Create span and set new span to span path.
   * @param name span name.
   * @param process config span process.
   * @return new span.
   */
  Span createSpan(String name, Consumer<SpanBuilder> process);

  /**
   * Create a span from spanBuilder.
   * Set new span to span path
   * @param spanBuilder span builder.
   * @return new span.
   */
  Span createSpan(SpanBuilder spanBuilder);

  /**
   * Create span builder with parent to current span.
   * The user may change the parent to another parent but he / she must deal
   * with this properly in order to maintain correctness of span path.
   * Use {@link #endCurrentSpan()} to pop from span path.
   * @param name span builder.
   * @return span builder with default parent is current span.
   */
  SpanBuilder createSpanBuilder(String name);

  /**
   * End current span.
   */
  void endCurrentSpan();
}
