package com.bralevo.core.metric;

/**
 * Plain metric: its names, category and description, plus the row index it is sampled into.
 */
public class BaseMetric implements Metric {

	private final String name;
	private final String displayName;
	private final String category;
	private final String description;
	private final int type;
	private final int scale;
	private int index;

	/**
	 * @param type  kind of the sampled value (0 = counter)
	 * @param scale factor the sampled value is divided by for display
	 */
	public BaseMetric(String name, String displayName, String category, String description, int type, int scale) {
		this.name = name;
		this.displayName = displayName;
		this.category = category;
		this.description = description;
		this.type = type;
		this.scale = scale;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Sets the row of this metric in the sample buffer.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public String toString() {
		return category + "/" + name + " (" + displayName + "): " + description + " [type " + type + ", scale " + scale + ", row " + index + "]";
	}
}
