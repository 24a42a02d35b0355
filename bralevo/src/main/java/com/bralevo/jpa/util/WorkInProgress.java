/*
 * Marker annotation with no members, kept with the default CLASS retention.
 */
package com.bralevo.jpa.util;

public @interface WorkInProgress {

}
