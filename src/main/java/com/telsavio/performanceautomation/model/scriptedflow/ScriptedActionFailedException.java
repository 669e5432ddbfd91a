/*
 * Wraps the failure of one scripted step action, keeping that action alongside the underlying
 * cause.
 */
package com.telsavio.performanceautomation.model.scriptedflow;

/**
 * Captures action that caused the problem.
 *
 */
public class ScriptedActionFailedException extends RuntimeException {
    private ScriptedFlowStep.Action action;

    /**
     * super(cause) makes getMessage return the cause's toString; the overridden toString adds the
     * action to that.
     */
    public ScriptedActionFailedException(ScriptedFlowStep.Action action, Throwable cause) {
        super(cause);
        this.action = action;
    }

    @Override
    public String toString() {
        return "ScriptedActionFailedException{" +
                "action=" + action +
                ", cause=" + getCause() +
                '}';
    }
}
