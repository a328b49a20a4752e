package com.nokia.phone.sdk.concept.event;

/**
 * A condition that can be evaluated.
 */
public interface Conditional {
    /**
     * Evaluates if the condition holds.
     * @return true if the condition is met, false otherwise.
     */
    boolean evaluate();
}
