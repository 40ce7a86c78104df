/*
 * Each orientation carries a rotation angle in degrees, 0 or 90.
 */
package app.chart.model;

public enum Orientation {
	HORIZONTAL(0), VERTICAL(90);

	private int angle = 0;

	Orientation(int angle) {
		this.angle = angle;

	}

	public final int getAngle() {
		return angle;
	}

}
