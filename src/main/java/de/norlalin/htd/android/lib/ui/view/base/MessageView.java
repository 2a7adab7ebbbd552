/*
 * Frame showing one message text whose ClickableSpans respond to taps, because onInflated installs
 * the shared LinkMovementMethod instance right after the lookup. setMessage takes a CharSequence,
 * so spans from formatted or HTML text stay intact. It only works after construction, since
 * messageView is set during inflation.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;

public class MessageView extends InflatedFrameLayout {
    public TextView messageView;

    public MessageView(@NonNull Context context) {
        super(context);
    }

    public MessageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onInflated(View inflated, AttributeSet attrs) {
        messageView = (TextView) inflated.findViewById(R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_html_message;
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
}
