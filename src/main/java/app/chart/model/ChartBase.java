/*
 * Holds the display settings that charts share: axis visibility and colors, label and grid flags,
 * a column count, and an ordered list of series styles that callers append to and then read back
 * by index. The constructor turns both axes and the labels on. The grid flag stays false and the
 * column count stays zero, because no code here assigns them.
 */
package app.chart.model;

import android.graphics.Typeface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChartBase implements Serializable {
	public static final Typeface normalTypeface;
	private static Typeface boldTypeface;
	private boolean showXAxis, showYAxis, showLabels, showGrid;
	private int xAxisColor, yAxisColor, columnCount;
	/**
	 * Holds only SeriesStyle entries, since addSeries is the only method that adds to it;
	 * getSeries depends on this when it casts.
	 */
	private final List seriesList;

	public ChartBase() {

		showXAxis = true;
		xAxisColor = 0xFFCCCCCC;
		showYAxis = true;
		yAxisColor = 0xFFCCCCCC;
		showLabels = true;

		seriesList = new ArrayList();
	}

	public final void addSeries(SeriesStyle style) {
		seriesList.add(style);
	}

	public final SeriesStyle getSeries(int i) {
		// Throws IndexOutOfBoundsException for any i outside 0 to getSeriesCount() - 1.
		return (SeriesStyle) seriesList.get(i);
	}

	public final int getSeriesCount() {
		return seriesList.size();
	}

	public final int getColumnCount() {
		return columnCount;
	}

	public final boolean isShowGrid() {
		return showGrid;
	}

	public final int getXAxisColor() {
		return xAxisColor;
	}

	public final int getYAxisColor() {
		return yAxisColor;
	}

	public final boolean isShowXAxis() {
		return showXAxis;
	}

	public final boolean isShowYAxis() {
		return showYAxis;
	}

	public final boolean isShowLabels() {
		return showLabels;
	}

	static {
		normalTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
	}
}
