/*
 * Terms-consent row made of a message text and a checkbox. Both are looked up when
 * InflatedFrameLayout inflates the layout during construction. Callers set the message either
 * plainly or with link handling, and later ask isConfirmed for the checkbox state.
 */
package de.norlalin.htd.android.lib.ui.view.agb;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public class AgbConfirmedView extends InflatedFrameLayout {
    public TextView messageView;
    public CheckBox confirmBox;

    public AgbConfirmedView(@NonNull Context context) {
        super(context);
    }

    public AgbConfirmedView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AgbConfirmedView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onInflated(View inflated, AttributeSet attrs) {
        messageView = (TextView) inflated.findViewById(R.id.agb_message);
        confirmBox = (CheckBox) inflated.findViewById(R.id.agb_confirmed);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_agb_confirm;
    }

    /**
     * LinkMovementMethod makes ClickableSpans such as LinkSpan inside the text react to taps.
     * setMessage installs none, though one set here earlier stays in place.
     */
    public void setClickableMessage(CharSequence clickableMessage) {
        messageView.setText(clickableMessage);
        messageView.setMovementMethod(new LinkMovementMethod());
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public boolean isConfirmed() {
        return confirmBox.isChecked();
    }
}
