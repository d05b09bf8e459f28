/*
 * Releases input resources (USB requests, interfaces, connections) step by step: every step runs
 * even when an earlier one fails, and the first failure is handed back with the later ones
 * attached as suppressed.
 */
package com.lorrorex.games;

final class InputResources {
    interface Step {
        void run() throws Exception;
    }

    /** Runs every step in order; returns the first failure, or null when all succeeded. */
    static RuntimeException close(Step... steps) {
        RuntimeException first = null;
        for (Step step : steps) {
            try {
                step.run();
            } catch (Exception failure) {
                RuntimeException wrapped = failure instanceof RuntimeException
                    ? (RuntimeException) failure : new IllegalStateException(failure);
                if (first == null) first = wrapped;
                else first.addSuppressed(wrapped);
            }
        }
        return first;
    }

    private InputResources() {}
}
