/*
 * Darkens an ImageView's image, or another view's background, while a finger is down inside it,
 * using one shared listener. Touches are only observed: onTouch always returns false, so the
 * view's normal click and press handling still runs.
 */
package au.gov.wa.transport.rightmoveperth.util;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ButtonTinter implements View.OnTouchListener {

	private static final ButtonTinter INSTANCE = new ButtonTinter();
	/**
	 * Black at alpha 0xbb (187 of 255) drawn SRC_ATOP darkens only the drawable's non-transparent
	 * pixels.
	 */
	private static final ColorFilter FILTER = new PorterDuffColorFilter(Color.argb(0xbb, 0, 0, 0),
			PorterDuff.Mode.SRC_ATOP);

	public static ButtonTinter getInstance() {
		return INSTANCE;
	}

	public static void use(View parentView, int... ids) {
		for (int id : ids) {
			// Ids not found under the parent are skipped.
			View v = parentView.findViewById(id);
			if (v != null) {
				v.setOnTouchListener(INSTANCE);
			}
		}
	}

	public static void use(View v) {
		v.setOnTouchListener(INSTANCE);
	}

	private ButtonTinter() {
	}

	public static boolean handleTouch(View v, MotionEvent event) {
		return INSTANCE.onTouch(v, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean contained = false;
		// A touch counts as inside if any pointer lies strictly within 0..width and 0..height, so
		// points on an edge count as outside.
		for (int i = 0; i < event.getPointerCount(); i++) {
			contained = 0.0f < event.getX(i) && event.getX(i) < v.getWidth() && 0.0f < event.getY(i)
					&& event.getY(i) < v.getHeight();
			if (contained) {
				break;
			}
		}
		Boolean pressed = null;
		if (contained) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				break;
			}
		} else {
			// Any event with all pointers outside, such as a drag off the view, clears the tint; a
			// move inside leaves pressed null and changes nothing.
			pressed = false;
		}
		if (pressed != null) {
			if (v instanceof ImageView) {
				if (pressed) {
					((ImageView) v).setColorFilter(FILTER);
				} else {
					((ImageView) v).setColorFilter(null);
				}
			} else {
				Drawable background = v.getBackground();
				if (background != null) {
					if (pressed) {
						background.setColorFilter(FILTER);
					} else {
						background.setColorFilter(null);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						v.setBackground(background);
					} else {
						// Legacy method
						v.setBackgroundDrawable(background);
					}
				}
			}
		}
		return false;
	}

}
