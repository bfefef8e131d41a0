// Stand-in for the pinedittextfield library's SquarePinField (no served package): a plain EditText that reports the PIN once it is full.
package com.poovam.pinedittextfield;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

public class SquarePinField extends EditText {

    private static final int DEFAULT_LENGTH = 4;

    private OnTextCompleteListener onTextCompleteListener;

    public SquarePinField(Context context) {
        super(context);
    }

    public SquarePinField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextCompleteListener(OnTextCompleteListener listener) {
        this.onTextCompleteListener = listener;
    }

    /**
     * The full length is android:maxLength (a LengthFilter on the field), 4 digits without it.
     */
    private int getPinLength() {
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return DEFAULT_LENGTH;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from TextView's constructor too, before the listener can be set.
        if (onTextCompleteListener != null && text.length() == getPinLength()) {
            onTextCompleteListener.onTextComplete(text.toString());
        }
    }

    public interface OnTextCompleteListener {
        /**
         * Receives the entered text once the field is full. The returned "handled" flag is not
         * used by this stand-in.
         */
        boolean onTextComplete(String enteredText);
    }
}
