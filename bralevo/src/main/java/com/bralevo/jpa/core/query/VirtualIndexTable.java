package com.bralevo.jpa.core.query;

import java.util.TreeSet;

/**
 * Maps the indexes that callers of a result list see (virtual) to the positions in the query result
 * (absolute), skipping the positions found invalid, such as objects deleted since the query ran.
 */
class VirtualIndexTable {

	private final TreeSet<Integer> missing = new TreeSet<Integer>();
	private int maxAbsIndex = -1;

	/**
	 * -1 when the virtual index lies past what is known so far.
	 */
	int actualIndex(int virtualIndex) {
		if (virtualIndex < 0 || virtualIndex > maxVirtualIndex()) {
			return -1;
		}
		int absIndex = virtualIndex;
		for (int missingIndex : missing) {
			if (missingIndex > absIndex) {
				break;
			}
			absIndex++;
		}
		return absIndex;
	}

	int maxAbsIndex() {
		return maxAbsIndex;
	}

	void maxAbsIndex(int maxAbsIndex) {
		this.maxAbsIndex = maxAbsIndex;
	}

	void missingIndex(int absIndex) {
		missing.add(absIndex);
	}

	int maxVirtualIndex() {
		return maxAbsIndex - missing.size();
	}
}
