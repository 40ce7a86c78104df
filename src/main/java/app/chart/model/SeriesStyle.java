/*
 * Holds the color one chart series is drawn in, as a packed int with a fixed default.
 */
package app.chart.model;

import java.io.Serializable;

public final class SeriesStyle implements Serializable {
	private int color = 0xFF0000FF;

	public final int getColor() {
		return color;
	}

	public final void setColor(int color) {
		this.color = color;
	}
}
