package app.chart.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public final class AxisTicks {
	private static double radianTable[] = new double[361];
	private static double sinTable[] = new double[361];
	private static double cosTable[] = new double[361];
	private static final NumberFormat numberFormat = NumberFormat.getNumberInstance();

	static {
		for (int j = 0; j <= 360; j++) {
			radianTable[j] = Math.toRadians(j);
			sinTable[j] = Math.sin(radianTable[j]);
			cosTable[j] = Math.cos(radianTable[j]);
		}
	}

	private AxisTicks() {
	}

	/**
	 * Returns ticks spaced at 1, 2 or 5 times a power of ten, near range/count, running from the
	 * from end towards the to end. For example (0, 97, 5) gives 0, 20, 40, 60, 80, and (97, 0, 5)
	 * gives 80 down to 0.
	 */
	public static List computeTicks(double from, double to, int count) {
		numberFormat.setMaximumFractionDigits(5);
		ArrayList ticks = new ArrayList();
		double range[] = null;
		// Nearly equal ends give a zero step, and NaN casts to int 0, so exactly one tick, from, is
		// returned.
		if (Math.abs(from - to) < 1.0000000116860974E-007D)
			range = (new double[]{from, from, 0.0D});
		else {
			boolean descending = false;
			if (from > to) {
				descending = true;
			} else {
				// After this from holds the larger end and to the smaller.
				double swap = to;
				to = from;
				from = swap;
			}
			double rawStep = Math.abs(to - from) / count;
			int exponent = (int) Math.floor(Math.log10(rawStep));
			// The mantissa lies in [1, 10) and is rounded up to 1, 2, 5 or 10. For example 19.4
			// gives 1.94, which becomes 2, so the step is 20.
			double mantissa = rawStep * Math.pow(10D, -exponent);
			if (mantissa > 5D)
				mantissa = 10D;
			else if (mantissa > 2D)
				mantissa = 5D;
			else if (mantissa > 1.0D)
				mantissa = 2D;
			double step = mantissa * Math.pow(10D, exponent);
			// The first tick is the minimum rounded up and the last is the maximum rounded down,
			// so no tick falls outside the range.
			double first = Math.ceil(to / step) * step;
			to = Math.floor(from / step) * step;
			if (descending)
				range = (new double[]{to, first, -1D * step});
			else
				range = (new double[]{first, to, step});
		}
		// In the descending case both operands are negative, so the count stays positive.
		int tickCount = (int) ((range[1] - range[0]) / range[2]) + 1;
		for (int n = 0; n < tickCount; n++) {
			double tick = range[0] + n * range[2];
			try {
				// Formatting to five fraction digits strips float noise, so 0.30000000000000004
				// becomes 0.3. On ParseException the raw value is kept.
				tick = numberFormat.parse(numberFormat.format(tick)).doubleValue();
			} catch (ParseException parseexception) {
			}
			ticks.add(Double.valueOf(tick));
		}
		return ticks;
	}
}
