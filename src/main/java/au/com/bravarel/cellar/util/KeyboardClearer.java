package au.com.bravarel.cellar.util;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Watches keyboard input and the EditText to hide the keyboard when it loses focus or the user hits return.
 */
public class KeyboardClearer implements TextView.OnEditorActionListener, View.OnFocusChangeListener {
    /**
     * Installs itself as both editor-action and focus listener, replacing any that tv already had.
     */
    public static KeyboardClearer use(EditText tv) {
        KeyboardClearer kc = new KeyboardClearer(tv);
        use(kc, tv);
        return kc;
    }

    public static KeyboardClearer use(KeyboardClearer kc, EditText tv) {
        tv.setOnEditorActionListener(kc);
        tv.setOnFocusChangeListener(kc);
        return kc;
    }

    public KeyboardClearer(EditText tv) {
        this.tv = tv;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only an Enter key event hides the keyboard. Editor actions that arrive with no KeyEvent
        // are ignored.
        if (event != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) onEnterPressed();
        }

        // Pass the action along to other listeners
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Move the cursor to the end when focused.
        if (hasFocus) {
            tv.setSelection(tv.getText().length());
        } else {
            hideKeyboard();
        }
    }

    public void onEnterPressed() {
        hideKeyboard();
    }

    public void hideKeyboard() {
        InputMethodManager in = (InputMethodManager) tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With HIDE_NOT_ALWAYS, a keyboard the user forced open with SHOW_FORCED stays visible.
        in.hideSoftInputFromWindow(tv.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected final EditText tv;
}
