/*
 * Uri values that mark a job reply as a heartbeat or a final result.
 */
package com.ellevel.kafka.job;

public class Constants {

    public static final String URI_HEART_BIT = "heart_bit";
    public static final String URI_RESULT = "result";
}
