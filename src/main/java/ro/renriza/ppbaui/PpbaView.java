/*
 * Abstract base for views that inflate a layout chosen by the subclass into themselves. Each one
 * then sets itself to fill its parent and runs an optional setup hook.
 */
package ro.renriza.ppbaui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class PpbaView extends ConstraintLayout {

    public PpbaView(@NonNull Context context) {
        super(context);
        initialise(context);
    }

    public PpbaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialise(context);
    }

    public PpbaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PpbaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialise(context);
    }

    /**
     * Called from the superclass constructor, so getLayoutResId and setup run before the subclass
     * constructor body and field initialisers. A subclass must not rely on its own fields being
     * set in either method.
     */
    private void initialise(Context context) {
        inflate(context, getLayoutResId(), this);
        // A parent that adds this view with its own layout params replaces these.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setup();
    }

    @LayoutRes
    protected abstract int getLayoutResId();

    /**
     * Empty by default. Subclasses override it to find child views after inflation.
     */
    protected void setup() {

    }
}
