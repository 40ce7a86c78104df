package cn.evranex.adsdk;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * A touch area of the browser dialog, in screen pixels.
 */
final class AdSlotView {
	final AdPopupController owner;
	private final Rect rect;

	AdSlotView(AdPopupController owner, int left, int top, int width, int height) {
		this.owner = owner;
		// Rect excludes its right and bottom edges, so exactly width by height pixels count as
		// inside.
		rect = new Rect(left, top, left + width, top + height);
	}

	boolean contains(Point p) {
		return rect.contains(p.x, p.y);
	}
}
