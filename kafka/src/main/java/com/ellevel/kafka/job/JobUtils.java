/*
 * Builds and parses ids of the form name|runId, using the current time in milliseconds when no run
 * id is given.
 */
package com.ellevel.kafka.job;

import com.ellevel.model.utils.Pair;

import javax.annotation.Nullable;

public class JobUtils {


    public static String getPassiveId(String name, @Nullable Long runId) {
        return name + "|" + (runId == null ? System.currentTimeMillis() : runId);
    }

    /**
     * Exactly two parts are required, so "sync|42" yields (sync, 42), while a name that contains |
     * is rejected, as is "sync|", because split drops the trailing empty part.
     */
    public static Pair<String, Long> parsePassiveData(String id) {
        String[] parts = id.split("\\|");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid passive id: " + id);
        }
        Long runnerId;
        try {
            runnerId = Long.parseLong(parts[1]);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid passive id: " + id);
        }
        return new Pair<>(parts[0], runnerId);
    }

}
