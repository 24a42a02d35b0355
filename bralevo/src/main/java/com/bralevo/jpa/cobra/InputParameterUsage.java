package com.bralevo.jpa.cobra;

import com.bralevo.jpa.core.exceptions.NotSupportedException;

/**
 * Records the input parameter usage: whether it is used normally and/or
 * in like patterns, together with the escape character of the like usage.
 * <p>
 * A usage in like patterns with two different escapes is not supported.
 */
public class InputParameterUsage {

	public final String name;
	private boolean normalUsage;
	private boolean likePatternUsage;
	private Character escapeCharacter;

	public InputParameterUsage(String name) {
		this.name = name;
	}

	public boolean normalUsage() {
		return normalUsage;
	}

	public boolean likePatternUsage() {
		return likePatternUsage;
	}

	public Character escapeCharacter() {
		return escapeCharacter;
	}

	/**
	 * The first like usage records the escape; later like usages must repeat it exactly, and a
	 * null escape matches only null. Normal usage never affects this check.
	 */
	public void usedInLikePattern(Character escapeCharacter) {
		if (likePatternUsage) {
			if (escapeCharacter == null) {
				if (this.escapeCharacter != null) {
					throwOnMultipleUsage(escapeCharacter);
				}
			} else if (!escapeCharacter.equals(this.escapeCharacter)) {
				throwOnMultipleUsage(escapeCharacter);
			}
		}
		// Either first use or an identical escape, so overwriting keeps the recorded value
		// consistent.
		likePatternUsage = true;
		this.escapeCharacter = escapeCharacter;
	}

	public void usedNormally() {
		normalUsage = true;
	}

	private void throwOnMultipleUsage(Character escapeCharacter) {
		// The message lists the new escape first, then the recorded one.
		throw new NotSupportedException("parameter " + name + " used in like patterns with different escapes: " + escapeCharacter + ", " + this.escapeCharacter + " - not supported, yet");
	}
}
