/*
 * Keeps one digit box holding a single character and moves input along the row of boxes.
 * onTextChanged records where the edit began. afterTextChanged takes the one character at that
 * position, replaces the box's text with it, moves focus to the next box or hides the keyboard on
 * the last, then notifies the listener.
 */
package lt.galritec.phone.access;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.textfield.TextInputEditText;

public class ShortCodeTextWatcher implements TextWatcher {

    private Context context;
    private ITextChangedListener textChangedListener;
    private TextInputEditText nextFocusItem;
    private TextInputEditText previousFocusItem;
    private TextInputEditText textInputItem;

    /**
     * Set by onTextChanged, which the TextWatcher contract calls before afterTextChanged reads
     * this value.
     */
    private int start;

    public ShortCodeTextWatcher(
            Context context,
            TextInputEditText textInputItem,
            TextInputEditText pFocus,
            TextInputEditText nFocus,
            ITextChangedListener listener) {

        this.context = context;
        this.textInputItem = textInputItem;
        this.previousFocusItem = pFocus;
        this.nextFocusItem = nFocus;
        this.textChangedListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        this.start = start;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Emptying the box ends here, so no character is taken and focus does not move.
        if (editable.length() == 0) {
            return;
        }

        Log.i(Consts.TAG, "after changed");

        // Example: the box holds '4' and the user types 7 after it, so start is 1 and changeText
        // is '7'. setText('7') then calls this watcher again with start 0 and text already '7', so
        // the check below stops a second replacement.
        String changeText = editable.subSequence(start, start + 1).toString();
        Log.d(Consts.TAG, "Change to: " + changeText);

        if (!textInputItem.getText().toString().equals(changeText)) {
            textInputItem.setText(changeText);
        }

        if (editable.length() != 0) {
            // Change focus
            if (nextFocusItem != null) {
                nextFocusItem.requestFocus();
            } else {
                InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(textInputItem.getWindowToken(), 0);
            }
        }

        if (textChangedListener != null) {
            textChangedListener.textChanged();
        }
    }
}
