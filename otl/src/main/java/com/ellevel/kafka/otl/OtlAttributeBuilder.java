package com.ellevel.kafka.otl;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.sdk.internal.AttributesMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class OtlAttributeBuilder {
  private final Map<String, Object> map;

  public OtlAttributeBuilder() {
    map = new HashMap<>();
  }

  public OtlAttributeBuilder addAttr(String key, Object value) {
    // Null values are dropped, so they never reach the attributes map.
    if (value != null) {
      map.put(key, value);
    }

    return this;
  }

  public OtlAttributeBuilder addAttrIf(String key, Object value,
                                       Function<OtlAttributeBuilder, Boolean> condition) {
    // The condition gets this builder, so it can check what is already added; the value is stored
    // even when null.
    if (condition.apply(this)) {
      map.put(key, value);
    }
    return this;
  }

  public AttributesMap build() {
    // room for every attribute, and values kept whole (the second argument limits their length).
    AttributesMap attributesMap = AttributesMap.create(map.size(), Integer.MAX_VALUE);
    // Every key is made a string key, so each value is put as its text, whatever its type.
    map.forEach((k, v) -> attributesMap.put(AttributeKey.stringKey(k), Objects.toString(v, null)));
    return attributesMap;
  }
}
