/*
 * Drags a menu container up and down following touches, either from the menu's ListView or from
 * other views. On release it decides whether to hide the menu, pop a fragment or snap back. State
 * recorded on ACTION_DOWN stays in fields until ACTION_UP. The container only moves when
 * Config.DYNAMIC_MENU is set; otherwise deltas are only summed.
 */
package au.gov.wa.transport.rightmoveperth.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import au.gov.wa.transport.rightmoveperth.MainActivity;
import au.gov.wa.transport.rightmoveperth.R;

/**
 * This is a class because we need to save state.
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MenuGestureListener implements View.OnTouchListener {

	private final View container;
	private final float tapDistance;
	private final MainActivity activity;

	/**
	 * Id of the non-list view that got ACTION_DOWN; 0 when no such drag is in progress.
	 */
	private int activeView;
	private float initialTranslation;
	private float initialX;
	private float initialLocation;
	private float lastScrollPosition;
	private float totalScroll;
	private boolean initialOpen;

	public MenuGestureListener(MainActivity activity) {
		this.activity = activity;
		this.container = activity.findViewById(R.id.menu_container);
		this.tapDistance = activity.getResources().getDimension(R.dimen.tap_distance);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		if (v instanceof ListView) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastScrollPosition = event.getY(0);
				initialX = event.getX(0);
				totalScroll = 0;
				break;
			case MotionEvent.ACTION_UP:
				lastScrollPosition = Float.MAX_VALUE; // Swallow second up in multi-touch.
				if (totalScroll > getToggleDistance()) {
					// Close the menu if you scrolled it down only!
					activity.hideMenu();
				} else {
					// A rightward swipe longer than the toggle distance pops the current fragment
					// and consumes the event.
					if (event.getX(0) - initialX > getToggleDistance()) {
						activity.popFragment(null);
						consumed = true;
					}
					// Always animate back into potentially wrong position.
					activity.showMenu(false);
				}
				totalScroll = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				ListView lv = (ListView) v;
				float scrollPosition = event.getY(0);
				float delta = scrollPosition - lastScrollPosition;
				// Upward drags always move the container; downward ones only when the list is
				// scrolled to its very top, so normal list scrolling still works.
				if (delta < 0) {
					delta = applyTranslation(delta);
				} else if (lv.getFirstVisiblePosition() == 0
						&& (lv.getChildCount() <= 0 || lv.getChildAt(0).getTop() >= 0)) {
					delta = applyTranslation(delta);
				} else {
					delta = 0;
				}
				totalScroll += delta;
				// Check for oscillations!
				if (Config.DYNAMIC_MENU) {
					// Event Y is relative to the list, which has itself just moved by delta, so
					// the reference point shifts by the same amount.
					lastScrollPosition = scrollPosition - delta;
				} else {
					lastScrollPosition = scrollPosition;
				}
				break;
			}
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				activeView = v.getId();
				initialTranslation = container.getTranslationY();
				activity.showItem(activeView, false);
				initialLocation = event.getY(0);
				initialOpen = activity.isMenuShown();
				break;
			case MotionEvent.ACTION_UP:
				if (v.getId() == activeView) {
					float translation = container.getTranslationY() - initialTranslation;
					float threshold = getToggleDistance();
					// Example with a hidden translation of 600 and DYNAMIC_MENU: the threshold is
					// 200, so an open menu dragged down 250 hides, while 150 snaps back.
					if (initialOpen && threshold < translation) {
						// Close the menu if you dragged it down!
						activity.hideMenu();
					} else if (!initialOpen && -threshold < translation && translation < -tapDistance) {
						// Close the menu if you scrolled it up!
						activity.hideMenu();
					} else {
						// Always animate back into potentially wrong position.
						activity.showItem(activeView, true);
					}
					activeView = 0;
				}
				initialLocation = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				applyTranslation(event.getY(0) - initialLocation);
				break;
			}
		}
		return consumed;
	}

	private float applyTranslation(float delta) {
		if (Config.DYNAMIC_MENU) {
			float initial = container.getTranslationY();
			float translation = initial + delta;
			// Clamped to 0..hidden translation; the returned delta is what was actually applied,
			// which can be smaller than asked at either end.
			translation = Math.max(0, Math.min(activity.getHiddenTranslation(), translation));
			container.setTranslationY(translation);
			activity.adjustMap(container);
			delta = translation - initial;
		}
		return delta;
	}

	private float getToggleDistance() {
		// A third of the hidden translation with DYNAMIC_MENU, three quarters without; 600 gives
		// 200 or 450.
		return Config.DYNAMIC_MENU ? activity.getHiddenTranslation() / 3
				: activity.getHiddenTranslation() * 0.75f;
	}

}
