package com.bralevo.jpa.core.tracked;

/**
 * A date attribute value that marks its owner dirty when a setter changes it.
 */
public interface TrackedDate {

    void disconnect();
}
