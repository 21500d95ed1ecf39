/*
 * Processor whose work is done when process returns.
 */
package com.ellevel.kafka.otl.model.stream;

public interface ISyncProcessor<T> extends IProcessor<T> {
    void process(OtlStreamContext<T> streamContext);
}
