package com.ellevel.model.responses;

import com.ellevel.model.exceptions.GeneralException;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The error part of a Response, sent as JSON in place of data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResponseStatus {
    private String code;
    private String message;

    /**
     * The exception that stands for this status on the receiving side.
     */
    public GeneralException create() {
        return new GeneralException(this);
    }
}
