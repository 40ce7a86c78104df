/*
 * Fills a ChartOptions with two series, a title and a value range from the arguments, then prints
 * the options back and the ticks AxisTicks.computeTicks gives for that range. The JUnit run method
 * feeds main from the chart.args system property, defaulting to 0 97.
 */
package com.example.chart;

import app.chart.model.ChartOptions;
import app.chart.model.SeriesStyle;
import app.chart.util.AxisTicks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The chart model's example: two series, min and max from the arguments, and the axis ticks for
 * that range. Runs under Robolectric, where ChartBase's Typeface can load.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartExample {
	public static void main(String[] args) {
		ChartOptions options = new ChartOptions();
		SeriesStyle sales = new SeriesStyle();
		SeriesStyle costs = new SeriesStyle();
		// Only the second series gets a color; the first prints its default, which ChartTest
		// expects to be ff0000ff.
		costs.setColor(0xFFFF0000);
		options.addSeries(sales);
		options.addSeries(costs);
		options.setTitle("Sales and costs");
		options.setMinValue(Double.parseDouble(args[0]));
		options.setMaxValue(Double.parseDouble(args[1]));
		// Without a third argument the label count keeps its default, 5 per ChartTest.
		if (args.length > 2) {
			options.setLabelCount(Integer.parseInt(args[2]));
		}
		System.out.println(options.getTitle() + ": " + options.getSeriesCount() + " series, colors "
				+ Integer.toHexString(options.getSeries(0).getColor()) + " and " + Integer.toHexString(options.getSeries(1).getColor()));
		System.out.println("range " + options.getMinValue() + " to " + options.getMaxValue() + ", " + options.getLabelCount() + " labels");
		System.out.println("ticks: " + AxisTicks.computeTicks(options.getMinValue(), options.getMaxValue(), options.getLabelCount()));
	}

	@Test
	public void run() {
		// Trimmed before splitting on whitespace, so leading spaces give no empty first argument;
		// with the default 0 97, ChartTest expects ticks 0, 20, 40, 60 and 80.
		main(System.getProperty("chart.args", "0 97").trim().split("\\s+"));
	}
}
