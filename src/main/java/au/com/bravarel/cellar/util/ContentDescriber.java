/*
 * Shows a view's content description as a short toast when the view is long-pressed, using one
 * shared listener for every view.
 */
package au.com.bravarel.cellar.util;

import android.view.View;
import android.widget.Toast;

/**
 * Utility class to add on a long click listener to a view to show its content description.
 *
 */
public final class ContentDescriber implements View.OnLongClickListener {

    public static ContentDescriber getInstance() {
        return INSTANCE;
    }

    /**
     * Ids with no matching view under root are skipped.
     */
    public static void use(View root, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v != null) {
                v.setOnLongClickListener(INSTANCE);
            }
        }
    }

    public static void use(View v) {
        v.setOnLongClickListener(INSTANCE);
    }

    private ContentDescriber() { }

    @Override
    public boolean onLongClick(View v) {
        boolean show = false;
        CharSequence ds = v.getContentDescription();
        // Returns true only when a toast was shown, so a view with no description leaves the long
        // click unconsumed.
        if (ds != null && ds.length() > 0) {
            Toast.makeText(v.getContext(), ds, Toast.LENGTH_SHORT).show();
            show = true;
        }
        return show;
    }

    private static final ContentDescriber INSTANCE = new ContentDescriber();
}
