package com.telsavio.performanceautomation.model.scriptedflow;

/**
 * Used to capture what action to be taken in the scripted flow if a step fails.
 *
 */
public enum OnFailureAction {
    /**
     * The names are mixed case, so Enum.valueOf matches only "Abort" or "Continue" exactly.
     */
    Abort,
    Continue
}
