// Stand-in for the layoutinderpolator paging view: its children are the pages, and only the
// current one is shown. Moving to a page, by setCurrentPosition or next, tells the listener.
package ly.mens.layoutinderpolator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class InderpolatorView extends FrameLayout {

	public interface OnPageChangeListener {
		void onPageChange(InderpolatorView view, int position);
	}

	private OnPageChangeListener listener;
	private int position;

	public InderpolatorView(Context context) {
		super(context);
	}

	public InderpolatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getPageCount() {
		return getChildCount();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void setCurrentPosition(int position) {
		this.position = position;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == position ? VISIBLE : GONE);
		}
		if (listener != null) {
			listener.onPageChange(this, position);
		}
	}

	/** Moves to the following page, if there is one; there is no animation to run. */
	public void next(boolean animate) {
		if (position + 1 < getChildCount()) {
			setCurrentPosition(position + 1);
		}
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		child.setVisibility(indexOfChild(child) == position ? VISIBLE : GONE);
	}
}
