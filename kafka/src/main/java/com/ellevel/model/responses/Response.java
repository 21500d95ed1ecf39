package com.ellevel.model.responses;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A reply's body: the data, or the status of the error that took its place.
 */
@Data
@NoArgsConstructor
public class Response<T> {
    private T data;
    private ResponseStatus status;

    public Response(T data) {
        this.data = data;
    }

    public Response(ResponseStatus status) {
        this.status = status;
    }
}
