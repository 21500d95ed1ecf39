/*
 * Builds one OpenTelemetry SDK for all tests: its simple processor exports each span to an
 * in-memory exporter as soon as it ends. Tests can then poll that exporter for a finished span.
 */
package com.ellevel.kafka.otl;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.function.Predicate;

/**
 * An SDK whose ended spans are kept in memory, and a wait for one of them.
 */
public final class Traces {

    public static final InMemorySpanExporter exporter = InMemorySpanExporter.create();
    public static final OpenTelemetry otel = OpenTelemetrySdk.builder().setTracerProvider(SdkTracerProvider.builder()
            .addSpanProcessor(SimpleSpanProcessor.create(exporter)).build()).build();

    /**
     * Scans the finished spans every 100 ms for up to 300 rounds, about 30 s, and returns the
     * first match in export order; if none turns up, the test fails.
     */
    public static SpanData await(Predicate<SpanData> match) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (SpanData span : exporter.getFinishedSpanItems()) {
                if (match.test(span)) {
                    return span;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such span ended in 30 s");
    }

    public static SpanData await(String name) throws InterruptedException {
        return await(span -> span.getName().equals(name));
    }

    /**
     * Checks once without waiting, which suits asserting that a span has not ended yet.
     */
    public static boolean ended(String name) {
        return exporter.getFinishedSpanItems().stream().anyMatch(span -> span.getName().equals(name));
    }
}
