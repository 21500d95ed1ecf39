package com.ellevel.kafka.model;

/**
 * Thrown by a controller that has already replied by itself, so nothing more is sent.
 */
public class ForwardException extends RuntimeException {
}
