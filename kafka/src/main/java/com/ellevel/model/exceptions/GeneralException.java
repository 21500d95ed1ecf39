package com.ellevel.model.exceptions;

import com.ellevel.model.responses.ResponseStatus;

import lombok.Getter;

/**
 * An error that travels back to the caller as its ResponseStatus.
 */
@Getter
public class GeneralException extends RuntimeException {
    private final ResponseStatus responseStatus;

    public GeneralException() {
        this(new ResponseStatus("INTERNAL_SERVER_ERROR", null));
    }

    public GeneralException(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * Sets the cause; the status takes its text when it has none.
     */
    public GeneralException source(Throwable source) {
        initCause(source);
        if (responseStatus.getMessage() == null) {
            responseStatus.setMessage(String.valueOf(source));
        }
        return this;
    }

    @Override
    public String getMessage() {
        return responseStatus.getCode() + ": " + responseStatus.getMessage();
    }
}
