/*
 * Gathers attributes for one named event and, on createEvent, adds that event with them to the
 * given span. Attribute calls go to an inner OtlAttributeBuilder, so addAttr drops null values
 * while addAttrIf stores the value whenever its condition holds.
 */
package com.ellevel.kafka.otl;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.sdk.internal.AttributesMap;

import java.util.function.Function;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class OtlEventBuilder {
  private final Span span;
  private final String eventName;
  private OtlAttributeBuilder attributeBuilder;

  public OtlEventBuilder addAttr(String key, Object value) {
    attributeBuilder.addAttr(key, value);
    return this;
  }

  public OtlEventBuilder addAttrIf(String key, Object value,
                                   Function<OtlAttributeBuilder, Boolean> condition) {
    attributeBuilder.addAttrIf(key, value, condition);
    return this;
  }

  public OtlEventBuilder(@NonNull Span span, @NonNull String eventName) {
    this.span = span;
    this.eventName = eventName;
    this.attributeBuilder = new OtlAttributeBuilder();
  }

  public static OtlEventBuilder create(@NonNull Span span, @NonNull String eventName) {
    return new OtlEventBuilder(span, eventName);
  }

  /**
   * Each call adds another event with the attributes gathered so far; nothing is cleared between
   * calls.
   */
  public void createEvent() {
    AttributesMap attributesMap = this.attributeBuilder.build();
    this.span.addEvent(this.eventName, attributesMap);
  }
}
