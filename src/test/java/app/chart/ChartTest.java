/*
 * Checks AxisTicks.computeTicks on rising, falling and nearly zero ranges, and ChartOptions'
 * defaults and setters.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.chart.model.ChartOptions;
import app.chart.model.Orientation;
import app.chart.model.SeriesStyle;
import app.chart.util.AxisTicks;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {
	@Test
	public void ticksAscendAtRoundStepsInsideTheRange() {
		// From 0 to 97 with 5 labels the step is 20, and 100 would pass 97, so the last tick is
		// 80.
		assertEquals(Arrays.asList(0.0, 20.0, 40.0, 60.0, 80.0), AxisTicks.computeTicks(0, 97, 5));
	}

	@Test
	public void ticksFollowADescendingRangeAndNearlyEqualEndsGiveOne() {
		assertEquals(Arrays.asList(80.0, 60.0, 40.0, 20.0, 0.0), AxisTicks.computeTicks(97, 0, 5));
		// Ends 0.00000001 apart give the single tick 3.0 rather than a list of tiny steps.
		assertEquals(Arrays.asList(3.0), AxisTicks.computeTicks(3.0, 3.00000001, 5));
	}

	@Test
	public void optionsKeepSeriesInOrderAndDocumentedDefaults() {
		ChartOptions options = new ChartOptions();
		assertTrue(options.getMinValue() > options.getMaxValue());
		assertEquals(5, options.getLabelCount());
		assertSame(Orientation.HORIZONTAL, options.getOrientation());
		assertEquals(90, Orientation.VERTICAL.getAngle());
		assertEquals(0xFFCCCCCC, options.getXAxisColor());
		SeriesStyle first = new SeriesStyle();
		SeriesStyle second = new SeriesStyle();
		second.setColor(0xFFFF0000);
		options.addSeries(first);
		options.addSeries(second);
		options.setMinValue(-5);
		options.setMaxValue(5);
		options.setTitle("t");
		options.setLabelCount(3);
		assertSame(second, options.getSeries(1));
		// The first series was never given a color, so this is SeriesStyle's default.
		assertEquals(0xFF0000FF, options.getSeries(0).getColor());
		assertEquals(2, options.getSeriesCount());
		// A delta of 0 asks for an exact match.
		assertEquals(-5, options.getMinValue(), 0);
		assertEquals("t", options.getTitle());
		assertEquals(3, options.getLabelCount());
	}
}
