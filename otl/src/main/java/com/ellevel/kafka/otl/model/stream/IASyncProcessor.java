/*
 * Processor whose work finishes when the returned future completes.
 */
package com.ellevel.kafka.otl.model.stream;

import java.util.concurrent.CompletableFuture;

public interface IASyncProcessor<T> extends IProcessor<T> {
    CompletableFuture<Void> process(OtlStreamContext<T> streamContext);
}
