/*
 * Collects URI-to-controller registrations through chained add calls, then hands the collected map
 * to a consumer in end. The three add overloads differ only in how the body type is described: a
 * Class, a Jackson TypeReference, or a JavaType.
 */
package com.ellevel.kafka.otl.model.controller;

import com.ellevel.kafka.model.controller.Controller;
import com.ellevel.kafka.model.controller.IUriBuilder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

public class OtlUriBuilder implements IUriBuilder {
    /**
     * Keyed by URI; adding the same URI again replaces the earlier controller.
     */
    private final Map<String, Controller> controllerMap = new HashMap<>();

    public <T, C extends OtlRestServerContext<T>> OtlUriBuilder add(String uri, Class<T> type,
            BiFunction<T, C, Object> handler) {
        controllerMap.put(uri, new Controller(type, handler));
        return this;
    }

    public <T, C extends OtlRestServerContext<T>> OtlUriBuilder add(String uri, TypeReference<T> typeReference,
            BiFunction<T, C, Object> handler) {
        controllerMap.put(uri, new Controller(typeReference, handler));
        return this;
    }

    public <T, C extends OtlRestServerContext<T>> OtlUriBuilder add(String uri, JavaType javaType,
            BiFunction<T, C, Object> handler) {
        controllerMap.put(uri, new Controller(javaType, handler));
        return this;
    }

    /**
     * Passes the builder's own map, not a copy, so later add calls still change what the consumer
     * holds.
     */
    public void end(Consumer<Map<String, Controller>> consumer) {
        consumer.accept(controllerMap);
    }
}
