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
	 * Returns ticks spaced at 1, 2 or 5 times a power of ten, near range/i, running in the
	 * direction from d to d1. For example (0, 97, 5) gives 0, 20, 40, 60, 80, and (97, 0, 5) gives
	 * 80 down to 0.
	 */
	public static List computeTicks(double d, double d1, int i) {
		numberFormat.setMaximumFractionDigits(5);
		ArrayList arraylist = new ArrayList();
		double ad[] = null;
		// Nearly equal ends give a zero step, and NaN casts to int 0, so exactly one tick, d, is
		// returned.
		if (Math.abs(d - d1) < 1.0000000116860974E-007D)
			ad = (new double[]{d, d, 0.0D});
		else {
			boolean flag = false;
			if (d > d1) {
				flag = true;
			} else {
				// After this d holds the larger end and d1 the smaller.
				double d6 = d1;
				d1 = d;
				d = d6;
			}
			double d2 = Math.abs(d1 - d) / (double) i;
			int j = (int) Math.floor(Math.log10(d2));
			// The mantissa lies in [1, 10) and is rounded up to 1, 2, 5 or 10. For example 19.4
			// gives 1.94, which becomes 2, so the step is 20.
			double d3 = d2 * Math.pow(10D, -j);
			if (d3 > 5D)
				d3 = 10D;
			else if (d3 > 2D)
				d3 = 5D;
			else if (d3 > 1.0D)
				d3 = 2D;
			double d4 = d3 * Math.pow(10D, j);
			// The first tick is the minimum rounded up and the last is the maximum rounded down,
			// so no tick falls outside the range.
			double d5 = Math.ceil(d1 / d4) * d4;
			d1 = Math.floor(d / d4) * d4;
			if (flag)
				ad = (new double[]{d1, d5, -1D * d4});
			else
				ad = (new double[]{d5, d1, d4});
		}
		// In the descending case both operands are negative, so the count stays positive.
		int k = (int) ((ad[1] - ad[0]) / ad[2]) + 1;
		for (int l = 0; l < k; l++) {
			double d8 = ad[0] + (double) l * ad[2];
			try {
				// Formatting to five fraction digits strips float noise, so 0.30000000000000004
				// becomes 0.3. On ParseException the raw value is kept.
				d8 = numberFormat.parse(numberFormat.format(d8)).doubleValue();
			} catch (ParseException parseexception) {
			}
			arraylist.add(Double.valueOf(d8));
		}
		return arraylist;
	}
}
