package com.bralevo.core.metric;

import java.util.List;

/**
 * Abstract interface for objects that hold Metrics.
 *
 * This interface is implemented by classes which can add and sample metrics.
 *
 */
public interface HasMetrics {
	/**
	 * Accepts a List of Metric or of any Metric subtype.
	 */
	public void addMetrics(List<? extends Metric> metrics);
	public void sampleMetrics(int[][] raw256, int sizeL);
}
