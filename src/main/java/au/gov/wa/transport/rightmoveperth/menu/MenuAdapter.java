/*
 * Adapts a Menu to a ListView. Row count, items, ids and view types come from the menu, and each
 * row view is built by its item's createView. For a ClickableMenuItem, the adapter becomes the
 * click listener of each named child view and tags that child with a weak reference to the item.
 * It then forwards those clicks to the Callbacks, which are also told about every row view it
 * creates. When registered as a listener of the menu, a change to the menu makes onModified call
 * notifyDataSetChanged. The callbacks are held weakly, so events are dropped once that object is
 * no longer reachable.
 */
package au.gov.wa.transport.rightmoveperth.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.menu.items.ClickableMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.util.Observable;

import java.lang.ref.WeakReference;

public class MenuAdapter extends BaseAdapter implements Observable.ModifiedListener, View.OnClickListener {

    /**
     * Receives the child-view clicks forwarded by the adapter through onClick, and is given each
     * row view right after getView builds it.
     */
    public interface Callbacks extends View.OnClickListener {

        void onItemViewCreated(MenuItem menuItem, View view);

    }

    private final Menu menu;
    private final boolean allItemsEnabled;

    /**
     * Weak so the adapter does not keep the callbacks object reachable; each use checks get() for
     * null.
     */
    private final WeakReference<Callbacks> callbacks;

    public MenuAdapter(Callbacks callbacks, Menu menu, boolean enableAll) {
        this.callbacks = new WeakReference<>(callbacks);
        this.menu = menu;
        this.allItemsEnabled = enableAll;
    }

    @Override
    public int getCount() {
        return menu.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return menu.get(position);
    }

    @Override
    public long getItemId(int position) {
        // hasStableIds returns true, so the ListView relies on each item keeping this id across
        // data changes.
        return getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return menu.getItemType(position);
    }

    @Override
    public int getViewTypeCount() {
        // An empty menu still reports one view type, because ListView needs a view type count of
        // at least one.
        return menu.size() > 0 ? menu.getTypeCount() : 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        MenuItem item = getItem(position);
        // A null item at the position is treated as disabled rather than dereferenced.
        return item != null ? item.isSelectable() : false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reported exactly as passed to the constructor, not derived from the items; when true,
        // ListView may treat every row as enabled without asking isEnabled.
        return allItemsEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem item = getItem(position);

        // convertView is the recycled row, or null when a new one must be made.
        View result = item.createView(convertView, parent);

        if ((result != null) && (item instanceof ClickableMenuItem)) {
            ClickableMenuItem clickable = (ClickableMenuItem) item;
            // Child ids that are not found in the row are skipped.
            for (int id : clickable.getClickable()) {
                View view = result.findViewById(id);
                if (view != null) {
                    // Clicks are forwarded to the callbacks; the tag lets them find the originating item.
                    view.setOnClickListener(this);
                    view.setTag(R.id.key_menu_item, new WeakReference<>(item));
                }
            }
        }

        // The callbacks run after click wiring, so they receive the finished row.
        Callbacks c = callbacks.get();
        if (c != null) {
            c.onItemViewCreated(item, result);
        }

        return result;
    }

    @Override
    public boolean onModified(Observable observable) {
        boolean result;

        // Only the wrapped menu causes a refresh; any other observable gets false.
        if (observable == menu) {
            notifyDataSetChanged();
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public Menu getMenu() {
        return menu;
    }

    @Override
    public void onClick(View view) {
        Callbacks c = callbacks.get();
        if (c != null) {
            c.onClick(view);
        }
    }

    /**
     * Scans the menu for the position of the item with this id and converts it to a child index.
     * For example, position 5 with one header and first visible position 3 gives child 5 + 1 - 3 =
     * 3. It returns null if the list uses another adapter, no item has the id, or the row is off
     * screen.
     */
    public View getExistingView(ListView listView, int id) {
        View result = null;

        if (listView.getAdapter() == this) {
            int count = menu.size();

            for (int i = 0; i < count; i++) {
                MenuItem item = menu.get(i);
                if (item.getId() == id) {
                    // Children start at the first visible position; getChildAt returns null when
                    // the row is not shown.
                    result = listView.getChildAt(i + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
                    break;
                }
            }
        }

        return result;
    }

}
