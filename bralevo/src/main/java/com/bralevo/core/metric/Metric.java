package com.bralevo.core.metric;

/**
 * A counter that is sampled into a row of a sample buffer. The index is the row, given by
 * whoever collects the metrics.
 */
public interface Metric {

	/**
	 * Row of this metric in the sample buffer.
	 */
	public int getIndex();
}
