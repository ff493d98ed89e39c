package au.gov.wa.transport.rightmoveperth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the selected one filled.
 */
public class DotsProgressBar extends View {
	private final Paint selected = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unselected = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int dotCount;
	private int selectedIndex;

	public DotsProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		selected.setColor(Color.DKGRAY);
		unselected.setColor(Color.LTGRAY);
	}

	public void setDotCount(int count) {
		dotCount = count;
		invalidate();
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (dotCount <= 0) {
			return;
		}
		float step = getWidth() / (float) dotCount;
		float radius = Math.min(step, getHeight()) / 4f;
		for (int i = 0; i < dotCount; i++) {
			canvas.drawCircle(step * (i + 0.5f), getHeight() / 2f, radius, i == selectedIndex ? selected : unselected);
		}
	}
}
