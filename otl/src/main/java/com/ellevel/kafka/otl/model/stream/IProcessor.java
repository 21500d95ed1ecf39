/*
 * Marker type with no methods, shared by sync and async processors.
 */
package com.ellevel.kafka.otl.model.stream;

public interface IProcessor<T> {
}
