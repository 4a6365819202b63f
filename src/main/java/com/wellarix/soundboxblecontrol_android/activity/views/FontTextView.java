package com.wellarix.soundboxblecontrol_android.activity.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.wellarix.soundboxblecontrol_android.BaseApplication;

/**
 * TextView drawn in the application's regular typeface, when BaseApplication has loaded it.
 */
public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        super(context);
        applyFont();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont();
    }

    private void applyFont() {
        Typeface typeface = BaseApplication.getRegularTypeface();
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
