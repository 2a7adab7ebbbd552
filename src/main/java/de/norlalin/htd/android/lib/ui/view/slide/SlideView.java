/*
 * Builds a slider and a centred label in code and listens to the slider itself. Only the release
 * of the thumb matters; onStopTrackingTouch tests it against the slider's maximum. Without a
 * listener, a release just resets the slider.
 */
package de.norlalin.htd.android.lib.ui.view.slide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Slide-to-confirm control: a slider with a label over it. Releasing the thumb at the end of the
 * track reports completion; any release puts the thumb back to the start. Rotating the slider by
 * 180 degrees makes it slide the other way.
 */
public class SlideView extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    public interface SlideListener {
        void onSlideComplete(SlideView view);
    }

    public SeekBar slider;
    public TextView textView;
    public SlideListener slideListener;

    public SlideView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public SlideView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlideView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        slider = new SeekBar(context);
        // Completion needs the thumb at 100 of 100 on release; dragging to 99 and letting go
        // counts as a cancel.
        slider.setMax(100);
        slider.setOnSeekBarChangeListener(this);
        addView(slider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // Added after the slider so the label is drawn on top of the track.
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public SeekBar getSlider() {
        return slider;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setOnSlideCompleteListener(SlideListener listener) {
        this.slideListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Read before the reset, because after setProgress(0) the test would always fail.
        boolean complete = seekBar.getProgress() >= seekBar.getMax();
        // The reset happens before the listener call, so the listener sees the slider back at the
        // start, and any progress it sets there is kept.
        seekBar.setProgress(0);
        if (complete && slideListener != null) {
            slideListener.onSlideComplete(this);
        }
    }
}
