package com.ellevel.kafka.model.controller;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Collects controllers by uri and hands the map to the consumer.
 */
public interface IUriBuilder {
    void end(Consumer<Map<String, Controller>> consumer);
}
