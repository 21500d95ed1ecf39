package com.ellevel.kafka.model.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;

import java.util.function.BiFunction;

import lombok.Getter;

/**
 * A handler with the type its request body is decoded to, given as one of class, JavaType or
 * TypeReference.
 */
@Getter
public class Controller<B, C> {
    private Class<B> clazz;
    private JavaType javaType;
    private TypeReference<B> typeReference;
    private final BiFunction<B, C, Object> controller;

    public Controller(Class<B> clazz, BiFunction<B, C, Object> controller) {
        this.clazz = clazz;
        this.controller = controller;
    }

    public Controller(JavaType javaType, BiFunction<B, C, Object> controller) {
        this.javaType = javaType;
        this.controller = controller;
    }

    public Controller(TypeReference<B> typeReference, BiFunction<B, C, Object> controller) {
        this.typeReference = typeReference;
        this.controller = controller;
    }
}
