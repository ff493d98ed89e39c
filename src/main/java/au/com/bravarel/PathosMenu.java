/*
 * Lays out a round menu button with item views fanned out on a circular arc around it, and
 * animates the items in and out when the button is touched. calcLayout puts child 0 at the origin
 * and each later child mArcLength away from it, stepping by mAngleDelta from mStartAngle, then
 * shifts all rects so their union starts at (0,0); onMeasure and onLayout both rerun it. A touch
 * down on the button flips mOpen, and setOpenMenu then rotates the button and starts a staggered
 * fade-and-fly animation for each item, using the rects and item list from the last layout.
 */
package au.com.bravarel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.ArrayList;

public class PathosMenu extends ViewGroup
{
	final static String kTag = "PathosMenu";

	final static double DEFAULT_START_ANGLE = 0.0; // degrees from 3 o'clock
	final static int DEFAULT_ARC_LENGTH = 50; // pixels

	double mStartAngle = DEFAULT_START_ANGLE; // radians from 3 o'clock
	double mArcLength = DEFAULT_ARC_LENGTH; // pixels
	/**
	 * Angle step between successive items; it stays 0 unless the attributes constructor sets it,
	 * and that constructor defaults it to 45 degrees.
	 */
	double mAngleDelta; // radians

	/**
	 * Union of all child rects before they are shifted, in coordinates centred on the menu button;
	 * its width and height become the measured size of this view.
	 */
	Rect mBounds;
	/**
	 * One rect per child in child index order, index 0 being the menu button, already shifted into
	 * this view's coordinates; setOpenMenu reads it by index, so it must match the current child
	 * order.
	 */
	ArrayList<Rect> mViewRects;
	/**
	 * Toggled on each touch down on the menu button; read when animations are built and whenever
	 * layout resets item visibility.
	 */
	boolean mOpen = false;

	ImageView mMenuView; // child view 0
	/**
	 * Children from index 1 up, rebuilt on every layout; setOpenMenu pairs its n-th entry with
	 * mViewRects entry n + 1.
	 */
	ArrayList<View> mChildViews; // sub menu views
	
    public PathosMenu(Context context)
    {
        super(context);
    }
    
    public PathosMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The menu image view is only created in this branch, when attributes are present.
        if(null != attrs)
        {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.PathosMenu, 0, 0);
            Drawable d = ta.getDrawable(R.styleable.PathosMenu_menuImage);
            mMenuView = new ImageView(context);
            if(null != d) mMenuView.setImageDrawable(d);
            // Added before any other child, so it takes index 0, which calcLayout treats as the
            // centre button.
            addView(mMenuView);
			mMenuView.setOnTouchListener(new View.OnTouchListener()
            {
            	public boolean onTouch(View v, MotionEvent ev)
            	{
            		// Only ACTION_DOWN toggles the menu; returning true for every event keeps the
            		// rest of the gesture here, where it does nothing.
            		if(ev.getAction() == MotionEvent.ACTION_DOWN)
            		{
            			mOpen = !mOpen;
            			setOpenMenu();
            		}
            		return true;
            	}
            });
            // Pixel size of the dimension, used as the distance from the button's centre to each
            // item's centre.
            mArcLength = ta.getDimensionPixelSize(R.styleable.PathosMenu_arcLength, DEFAULT_ARC_LENGTH);
            mStartAngle = ta.getFloat(R.styleable.PathosMenu_startAngle, (float)DEFAULT_START_ANGLE) * Math.PI / 180.0;
            // Defaults to 45 degrees; for example, a start of 0 and a delta of 45 put items at 3
            // o'clock, then half-way up towards 12, then at 12.
            mAngleDelta = ta.getFloat(R.styleable.PathosMenu_angleDelta, 45f) * Math.PI / 180.0; // radians
            ta.recycle();
        }
    }
    
    void measureViewWrapContent(View view)
    {
    	// Unspecified specs with no size let each child report its natural size, regardless of any
    	// limits on this view.
    	int wms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    	int hms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    	view.measure(wms, hms);
    }
    
    public void addView(View view, View.OnClickListener listener)
    {
    	// Appends after existing children; whichever child ends up at index 0 is laid out as the
    	// centre button.
    	super.addView(view); // index 0 is always menu view
    	view.setOnClickListener(listener);
    }
    
    /**
     * Example: with mArcLength 50, start 0 and delta 45 degrees, item 1 centres at (50, 0) and
     * item 2 at (35.4, -35.4), because y is negated and screen y grows downward, so positive
     * angles run counter-clockwise. A 40x40 button gives the rect (-20,-20,20,20); the union of
     * all rects is then shifted by minus its top-left so that it starts at (0,0).
     */
    void calcLayout()
    {
    	mViewRects = new ArrayList<Rect>();
    	double angle = mStartAngle; // radians
    	// The button's rect always covers the origin, so starting the union from an empty rect at
    	// (0,0) never widens it; with no children the bounds stay 0x0.
    	mBounds = new Rect(0, 0, 0, 0);
    	
        final int count = getChildCount();
        for(int i = 0; i < count; i++)
        {
        	boolean isMenuView = i == 0;
            View child = getChildAt(i);
            measureViewWrapContent(child);
            double cx = isMenuView ? 0.0 : mArcLength * Math.cos(angle);
            double cy = isMenuView ? 0.0 : -mArcLength * Math.sin(angle);
           	// The angle advances only after an item is placed, so the first item sits exactly at
           	// mStartAngle.
           	if(!isMenuView) angle += mAngleDelta;
           	int w = child.getMeasuredWidth();
           	int h = child.getMeasuredHeight();
           	Rect r = centeredRect(cx, cy, w, h);
           	mViewRects.add(r);
           	mBounds = enclosedRect(mBounds, r);
        }
        // Shifting by the negated top-left moves every rect into this view's own coordinates,
        // which is where child.layout expects them.
        final int ox = -mBounds.left;
        final int oy = -mBounds.top;
        for(Rect r : mViewRects)
        {
            r.offset(ox, oy);
        }
    }

    /**
     * Sizes this view to enclose the menu button and all menu items.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	// The parent's measure specs are not consulted; the size comes only from the children's
    	// natural sizes and their arc positions.
    	calcLayout();
    	setMeasuredDimension(mBounds.width(), mBounds.height());
    }

    /**
     * Places each child at its computed rect; every child after the
     * menu button is a menu item.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    	// Recomputed here rather than reusing the rects from onMeasure.
    	calcLayout();
    	mChildViews = new ArrayList<View>();
        final int count = getChildCount();
        for(int i = 0; i < count; i++)
        {
            Rect frame = mViewRects.get(i);
            View child = getChildAt(i);
            child.layout(frame.left, frame.top, frame.right, frame.bottom);
            if(i > 0) mChildViews.add(child);
        }
        // Every layout pass resets item visibility to match mOpen, overriding whatever the
        // animation listeners last set.
        initChildVisibility();
    }
    
    void initChildVisibility()
    {
    	for(View v : mChildViews)
    	{
            v.setVisibility(mOpen ? View.VISIBLE : View.INVISIBLE);
    	}
    }

    /**
     * Returns a new rect spanning both; calcLayout uses it to grow mBounds one child at a time.
     */
    static Rect enclosedRect(Rect r1, Rect r2)
    {
    	return new Rect(Math.min(r1.left, r2.left), Math.min(r1.top, r2.top), Math.max(r1.right, r2.right), Math.max(r1.bottom, r2.bottom));
    }
    
    /**
     * The casts truncate toward zero, so a 41-wide rect centred at 0 spans -20 to 20 and comes out
     * one pixel narrower than w.
     */
    static Rect centeredRect(double cx, double cy, int w, int h) { return new Rect((int)(cx - w * 0.5), (int)(cy - h * 0.5), (int)(w * 0.5 + cx), (int)(h * 0.5 + cy)); }
    
    /**
     * Returns a new rect grown by amount on every side; a negative amount shrinks it instead.
     */
    static Rect inflate(Rect r, int amount) { return new Rect(r.left - amount, r.top - amount, r.right + amount, r.bottom + amount); }


	void setOpenMenu()
	{
		Log.d(kTag, "Set open menu: menu open " + mOpen);
		// mOpen has already been flipped by the touch listener, so the rotation direction follows
		// the new state.
		mMenuView.startAnimation(createMenuButtonOpenAnimation());
		// Copied into a final local so each listener acts on the state at the time its animation
		// started, even if the menu is toggled again before the animation ends.
		final boolean isOpen = mOpen;
        int index = 0;
        for(final View view : mChildViews)
        {
            // Each item starts 100 ms after the previous one; index + 1 skips the button's rect at
            // index 0.
            Animation animation = createMenuItemOpenAnimation(index * 100, mViewRects.get(index + 1));
            index++;
			animation.setAnimationListener(new Animation.AnimationListener()
            {
            	public void onAnimationEnd(Animation animation)
            	{
            		// Items are hidden only after the closing animation ends, so the fade-out
            		// stays visible.
            		if(!isOpen) view.setVisibility(View.INVISIBLE);
                }

				public void onAnimationStart(Animation animation)
				{
					// Items are shown as the opening animation starts, so the fade-in can be seen.
					if(isOpen) view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
			});
			view.startAnimation(animation);
		}
	}

	/**
	 * Rotates the button about its centre between 0 and -45 degrees over 100 ms; fill-after holds
	 * the end angle once the animation finishes.
	 */
	Animation createMenuButtonOpenAnimation()
	{
        RotateAnimation animation = new RotateAnimation(mOpen ? 0.0f : -45.0f, mOpen ? -45.0f : 0.0f , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setStartOffset(0);
        animation.setDuration(100);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
	}
	
	/**
	 * Fades the item and moves it while spinning it through 180 degrees, both delayed by offset
	 * and lasting 300 ms. The translation delta is the button's top-left minus the item's, so
	 * opening runs from the button's place to the item's own place, and closing runs back.
	 */
	Animation createMenuItemOpenAnimation(int offset, Rect dst)
	{
		Rect src = mViewRects.get(0);
        // Passing true makes the set's decelerate interpolator apply to both the fade and the
        // move.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new DecelerateInterpolator());
        Animation fade = new AlphaAnimation(mOpen ? 0.0f : 1.0f, mOpen ? 1.0f : 0.0f);
        fade.setStartOffset(offset);
        fade.setDuration(300);
        fade.setFillAfter(true);
        Animation move = new RotateTranslateAnimation(mOpen ? src.left - dst.left : 0, mOpen ? 0 : src.left - dst.left,
        										   mOpen ? src.top - dst.top : 0, mOpen ? 0 : src.top - dst.top,
        										   mOpen ? -180.0f : 0.0f, mOpen ? 0.0f : -180.0f);
        move.setStartOffset(offset);
        move.setDuration(300);
        move.setFillAfter(true);
        animationSet.addAnimation(fade);
        animationSet.addAnimation(move);
        animationSet.setFillAfter(true);
        return animationSet;
	}
	
	/**
	 * TranslateAnimation that also rotates the view about its own centre, interpolating the angle
	 * with the same time value as the translation.
	 */
	static class RotateTranslateAnimation extends TranslateAnimation
	{
		float mFromAngle;
		float mToAngle;
		float mPivotX;
		float mPivotY;
		
		public RotateTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, float fromAngle, float toAngle)
		{
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
			mFromAngle = fromAngle;
			mToAngle = toAngle;
		}

		public void initialize(int width, int height, int parentWidth, int parentHeight)
		{
			super.initialize(width, height, parentWidth, parentHeight);
			// The pivot is the view's centre, resolved from its own size when the animation is
			// initialised.
			mPivotX = resolveSize(Animation.RELATIVE_TO_SELF, 0.5f, width, parentWidth);
			mPivotY = resolveSize(Animation.RELATIVE_TO_SELF, 0.5f, height, parentHeight);
		}

		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
            final float angle = mFromAngle + (mToAngle - mFromAngle) * interpolatedTime;
            super.applyTransformation(interpolatedTime, t);
            // preRotate applies the rotation before the translation already in the matrix, so the
            // view spins about its own centre while it moves.
            t.getMatrix().preRotate(angle, mPivotX, mPivotY);
		}
	}

}
