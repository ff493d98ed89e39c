/*
 * Menu item with a labelled text field whose contents are kept in the item, so they survive row
 * recycling and are written to the Parcel. createView binds the item to the row's EditText and
 * detaches the item that watched that field before. Each edit then updates the text and notifies
 * the single ModifiedListener. The EditText and the listener are held weakly and are not part of
 * the Parcel, so after unparceling both start as empty references from their initializers.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.util.Observable;

import java.lang.ref.WeakReference;

public class InputMenuItem extends SimpleMenuItem implements TextWatcher, Observable {

    public static final Parcelable.Creator<InputMenuItem> CREATOR = new SimpleCreator<>(InputMenuItem.class);

    protected final int labelTextRes;
    protected final int promptTextRes;

    private int inputType = InputType.TYPE_CLASS_TEXT;

    private transient WeakReference<EditText> editText = new WeakReference<>(null);

    /**
     * Starts empty; the Parcel constructor replaces it with the stored string.
     */
    protected String text = "";

    private transient WeakReference<ModifiedListener> listener = new WeakReference<>(null);

    public InputMenuItem(int id, int labelTextRes, int promptTextRes) {
        // The label resource goes to the superclass as the row label and is also kept here for the
        // Parcel.
        super(id, 0, labelTextRes);

        this.labelTextRes = labelTextRes;
        this.promptTextRes = promptTextRes;
    }

    public InputMenuItem(Parcel in) {
        super(in);

        // Read after the superclass fields in the same order writeToParcel uses: label, prompt,
        // input type, text.
        this.labelTextRes = in.readInt();
        this.promptTextRes = in.readInt();
        this.inputType = in.readInt();
        this.text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(labelTextRes);
        dest.writeInt(promptTextRes);
        dest.writeInt(inputType);
        dest.writeString(text);
    }

    public InputMenuItem setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    @Override
    protected int getViewResource() {
        return R.layout.list_item_input;
    }

    public String getText() {
        return text;
    }

    @Override
    public View createView(View view, ViewGroup parent) {
        View result = super.createView(view, parent);

        View inputView = result.findViewById(android.R.id.input);
        if (inputView instanceof EditText) {
            EditText editText = (EditText) inputView;
            // Hint and input type are set on every bind because the EditText may have served
            // another item before.
            editText.setHint(promptTextRes);
            editText.setInputType(inputType);

            // Remove any old watcher
            Object watcher = editText.getTag(R.id.key_watcher);
            // The tag holds a weak reference to the item last bound to this EditText. Removing
            // that watcher before setText stops the old item from taking this item's text as its
            // own edit.
            if ((watcher instanceof WeakReference) && (((WeakReference<?>) watcher).get() instanceof TextWatcher)) {
                editText.removeTextChangedListener((TextWatcher) ((WeakReference<?>) watcher).get());
            }

            // setText runs before this item's watcher is added, so binding does not count as an
            // edit or notify the listener.
            editText.setText(text);
            editText.addTextChangedListener(this);
            // Recorded so that a later bind or setText can tell which item currently owns the
            // field.
            editText.setTag(R.id.key_watcher, new WeakReference<>(this));

            this.editText = new WeakReference<>(editText);

            inputView.setVisibility(View.VISIBLE);
        } else {
            if (inputView != null) {
                inputView.setVisibility(View.GONE);
            }
        }

        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, whether typed by the user or made by setText while bound.
        text = s.toString();

        signalModified();
    }

    protected void signalModified() {
        // Does nothing when no listener was added or the listener is no longer reachable.
        ModifiedListener l = listener.get();
        if (l != null) {
            l.onModified(this);
        }
    }

    @Override
    public synchronized void addModifiedListener(ModifiedListener listener) {
        // Only one listener is allowed. Adding the same one again changes nothing, and adding a
        // different one throws IllegalArgumentException while the first is still reachable.
        if (this.listener.get() == null) {
            this.listener = new WeakReference<>(listener);
        } else if (this.listener.get() != listener) {
            throw new IllegalArgumentException("Input menu item can only have one listener");
        }
    }

    @Override
    public synchronized boolean removeModifiedListener(ModifiedListener listener) {
        boolean result;

        // Cleared only when the same listener is passed; returns whether it was removed.
        if (this.listener.get() == listener) {
            this.listener = new WeakReference<>(null);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Stores the text, and pushes it into the last bound EditText only if that field's tag shows
     * it still belongs to this item. Because the watcher is attached, the push also runs
     * afterTextChanged and notifies the listener.
     */
    public void setText(String text) {
        this.text = text;

        EditText editText = this.editText.get();
        if (editText != null) {
            Object watcher = editText.getTag(R.id.key_watcher);
            if (watcher instanceof WeakReference) {
                if (((WeakReference<?>) watcher).get() == this) {
                    editText.setText(text);
                }
            }
        }
    }

}
