/*
 * Adds to the shared chart settings a title, axis captions, a value range, label and grid counts
 * (both 5), an orientation, an auto-scale flag, and a map from axis values to label text. minValue
 * starts at Double.MAX_VALUE and maxValue at its negation, so until both are set the range reads
 * as inverted. dataMin and dataMax start the same way, and no code here changes them.
 */
package app.chart.model;

import java.util.HashMap;
import java.util.Map;

public final class ChartOptions extends ChartBase {
	private String xLabel = "", yLabel = "", title = "";
	private double minValue = Double.MAX_VALUE, maxValue = -Double.MAX_VALUE, dataMin = Double.MAX_VALUE,
			dataMax = -Double.MAX_VALUE;
	private int labelCount = 5, gridCount = 5;
	private Orientation orientation = Orientation.HORIZONTAL;
	private boolean autoScale;
	private final Map labels = new HashMap();

	public final Orientation getOrientation() {
		return orientation;
	}

	/**
	 * The lookup uses Double.equals, so only the exact key value matches; 20.0 does not find an
	 * entry stored as 20.000001.
	 */
	public final String getLabel(Double value) {
		return (String) labels.get(value);
	}

	public final void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public final void setLabelCount(int labelCount) {
		this.labelCount = labelCount;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getXLabel() {
		return xLabel;
	}

	public final void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public final String getYLabel() {
		return yLabel;
	}

	public final String getTitle() {
		return title;
	}

	public final double getMinValue() {
		return minValue;
	}

	public final double getMaxValue() {
		return maxValue;
	}

	public final double getDataMin() {
		return dataMin;
	}

	public final double getDataMax() {
		return dataMax;
	}

	public final int getLabelCount() {
		return labelCount;
	}

	/**
	 * Keys come out in HashMap order, not sorted by value.
	 */
	public final Double[] getLabelKeys() {
		return (Double[]) labels.keySet().toArray(new Double[0]);
	}

	public final int getGridCount() {
		return gridCount;
	}

	public final boolean isAutoScale() {
		return autoScale;
	}
}
