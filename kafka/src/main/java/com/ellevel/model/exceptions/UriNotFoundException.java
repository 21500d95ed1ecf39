package com.ellevel.model.exceptions;

import com.ellevel.model.responses.ResponseStatus;

/**
 * Thrown for a uri that has no controller.
 */
public class UriNotFoundException extends GeneralException {
    public UriNotFoundException() {
        super(new ResponseStatus("URI_NOT_FOUND", "no controller for this uri"));
    }
}
