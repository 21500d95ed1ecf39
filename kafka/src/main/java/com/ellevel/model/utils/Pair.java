/*
 * Holds two values, with Lombok's getters, setters, equals and hashCode.
 */
package com.ellevel.model.utils;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Pair<F, S> {
    private F first;
    private S second;
}
