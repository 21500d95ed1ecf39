/*
 * Adds access to the tracing context to a message context.
 */
package com.ellevel.kafka.otl.model;

import com.ellevel.kafka.model.IMessageContext;
import com.ellevel.kafka.otl.IOtlContext;

public interface IOtlMessageContext<B> extends IMessageContext<B> {
    IOtlContext getOtlContext();
}
