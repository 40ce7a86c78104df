/*
 * Decodes a GIF with Movie and draws the frame for the time since its first draw, scaled to fit
 * the view. setGifStream resets that clock and requests layout so onMeasure can size the view to
 * the movie. Playback only advances while something keeps invalidating, as AdBannerView.refreshAd
 * does every 100 ms.
 */
package cn.evranex.adsdk.gifview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * Plays a GIF decoded with android.graphics.Movie.
 */
public class AnimatedGifView extends View {
	private Movie movie;
	private long startTime;

	public AnimatedGifView(Context context) {
		super(context);
	}

	public void setGifStream(InputStream in) {
		movie = Movie.decodeStream(in);
		startTime = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
					resolveSize(movie.height(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (startTime == 0) {
			startTime = now;
		}
		// A zero duration falls back to 1000 ms so the modulo cannot divide by zero; e.g. 2500 ms
		// into a 1000 ms movie draws the frame at 500.
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		movie.setTime((int) ((now - startTime) % duration));
		canvas.save();
		if (movie.width() > 0 && movie.height() > 0) {
			float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
			canvas.scale(scale, scale);
		}
		movie.draw(canvas, 0, 0);
		canvas.restore();
	}
}
