/*
 * Gathers attributes and records the given Throwable on a span with them. Although it extends
 * OtlAttributeBuilder, its overrides send attributes to the inner attributeBuilder and return this
 * class, so chained calls can still end in record.
 */
package com.ellevel.kafka.otl;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.sdk.internal.AttributesMap;

import java.util.function.Function;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class OtlExceptionBuilder extends OtlAttributeBuilder {
  private final Span span;
  private final Throwable error;
  private OtlAttributeBuilder attributeBuilder;

  @Override
  public OtlExceptionBuilder addAttr(String key, Object value) {
    attributeBuilder.addAttr(key, value);
    return this;
  }

  @Override
  public OtlExceptionBuilder addAttrIf(String key, Object value,
                                       Function<OtlAttributeBuilder, Boolean> condition) {
    attributeBuilder.addAttrIf(key, value, condition);
    return this;
  }

  public OtlExceptionBuilder(@NonNull Span span, @NonNull Throwable error) {
    this.span = span;
    this.error = error;
    this.attributeBuilder = new OtlAttributeBuilder();
  }

  public static OtlExceptionBuilder create(@NonNull Span span, @NonNull Throwable error) {
    return new OtlExceptionBuilder(span, error);
  }

  /**
   * Builds string-valued attributes from the inner builder; each call records the exception on the
   * span again.
   */
  public void record() {
    AttributesMap attributesMap = this.attributeBuilder.build();
    this.span.recordException(this.error, attributesMap);
  }
}
