/*
 * A ConstraintLayout that inflates a fixed header and footer frame into itself. Children added
 * afterwards, including those declared inside it in XML, are rerouted into the frame's content
 * container. It also shows the library version in a label once one is set.
 */
package ro.renriza.ppbaui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import ro.renriza.ppbacore.SemanticVersion;

public class HeaderFooterLayout extends ConstraintLayout {

    private ConstraintLayout contentContainer;
    private TextView libraryVersionLabel;

    public HeaderFooterLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public HeaderFooterLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeaderFooterLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public HeaderFooterLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs from every constructor. While inflate attaches the frame's own views, contentContainer
     * is still null, so addView sends them to this layout itself.
     */
    private void init() {
        inflate(getContext(), R.layout.header_footer_layout, this);

        contentContainer = findViewById(R.id.contentContainer);

        libraryVersionLabel = findViewById(R.id.libraryVersionLabel);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (contentContainer != null) {
            contentContainer.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    /**
     * version must not be null. If its toString gave 1.2.3, the label would read v1.2.3.
     */
    public void setLibraryVersion(SemanticVersion version) {
        String versionText = "v" + version.toString();
        libraryVersionLabel.setText(versionText);
        // Made visible on every call, whatever visibility the label has in the layout.
        libraryVersionLabel.setVisibility(VISIBLE);
    }
}
