/*
 * Rotates a view about the vertical axis through (centerX, centerY), moving linearly in angle from
 * fromDegrees to toDegrees over the interpolated time. The Camera is created in initialize, so the
 * framework must initialize the animation before any frame is drawn.
 */
package cn.evranex.adsdk;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class Rotate3dAnimation extends Animation {
	
	private Camera camera;

	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX,
			float centerY) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
	}
	
	protected final void applyTransformation(float interpolatedTime,
			Transformation t) {
		// For example, from 0 to 90 at interpolatedTime 0.5 gives 45 degrees.
		final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;

		final Matrix matrix = t.getMatrix();

		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// Moving the centre to the origin before the camera matrix and back after it makes the
		// turn happen about (centerX, centerY) instead of the view's top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
	
	public final void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}
	

	
}
