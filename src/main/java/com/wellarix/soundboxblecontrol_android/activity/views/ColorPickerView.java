/*
 * Shows a colour image and turns touches on it into RGB values for a listener, optionally moving a
 * selector view to the finger. The touch geometry (image centre and radii) is worked out on the
 * first touch after creation, a size change or init, because view sizes are only known after
 * layout. Each touch inside the disc, or the ring when shapeType is 1, scales the touch point to a
 * bitmap pixel, reads its colour and reports it as changing or, on release, as changed.
 * setCurrentLocationFromRGB goes the other way, placing the selector from a colour's hue and
 * saturation.
 */
package com.wellarix.soundboxblecontrol_android.activity.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.wellarix.bluetrum.car_audio.R;

import util.Logger;

public class ColorPickerView extends FrameLayout {
    /**
     * Centre of the colour image in its parent's coordinates, set with halfWidth.
     */
    private int centerX;
    private int centerY;
    private Bitmap colorBitmap;
    private ImageView colorRangeView;
    /**
     * Zero means the touch geometry has not been computed yet, so the next touch computes it.
     */
    private int halfWidth;
    private int imgResId;
    private OnColorChangedListener listener;
    /** The last colour picked in the current touch, reported on release. */
    private int pickedColor;
    private boolean hasPickedColor;
    /**
     * Stays 0 unless shapeType is 1, so by default only the exact centre point is refused.
     */
    private int innerRadius;
    private final String logTag = ColorPickerView.class.getSimpleName();
    private int outerRadius;
    private int radiusPadding;
    private RelativeLayout rootLayout;
    private ImageView selectorView;
    /**
     * 1 selects a ring with a hole; any other value uses the full disc.
     */
    private int shapeType;

    public interface OnColorChangedListener {
        /** The colour under the finger when it is lifted. */
        void onColorChanged(int r, int g, int b);

        /** The colour under the finger while it moves. */
        void onColorChanging(int r, int g, int b);
    }

    public ColorPickerView(Context context) {
        super(context);
        this.outerRadius = 0;
        this.innerRadius = 0;
        this.radiusPadding = 0;
        initView(context);
        setupTouchListener();
    }

    private void initView(Context context) {
        // The inflated layout must contain img_color_rang and rl_root, since both are used without
        // null checks.
        View view = LayoutInflater.from(context).inflate(R.layout.color_picker, null);
        this.colorRangeView = view.findViewById(R.id.img_color_rang);
        this.rootLayout = view.findViewById(R.id.rl_root);
        // In the one-argument constructor imgResId is still 0 here, so the layout's own image is
        // kept.
        if (this.imgResId != 0) {
            this.colorRangeView.setImageResource(this.imgResId);
        }
        // The image drawable must be a BitmapDrawable, or this cast throws ClassCastException.
        this.colorBitmap = ((BitmapDrawable) this.colorRangeView.getDrawable()).getBitmap();
        addView(view);
        // Children measure to their natural size.
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ColorPickerView);
            // A value of 0 keeps the layout's image and the full-disc shape.
            this.imgResId = typedArray.getResourceId(R.styleable.ColorPickerView_cpSrc, 0);
            this.shapeType = typedArray.getInt(R.styleable.ColorPickerView_cpShape, 0);
            typedArray.recycle();
        }
    }

    private void setupTouchListener() {
        // The listener sits on rootLayout, so touch coordinates are relative to that layout.
        this.rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (ColorPickerView.this.halfWidth == 0) {
                    // Example: an image 300 px wide with right edge 320 gives halfWidth 150 and
                    // centerX 170; radiusPadding 50 then gives outerRadius 140.
                    ColorPickerView.this.halfWidth = ColorPickerView.this.colorRangeView.getWidth() / 2;
                    ColorPickerView.this.centerX = ColorPickerView.this.colorRangeView.getRight() - ColorPickerView.this.halfWidth;
                    ColorPickerView.this.centerY = ColorPickerView.this.colorRangeView.getBottom() - (ColorPickerView.this.colorRangeView.getHeight() / 2);
                    // radiusPadding comes from init; without it the outer radius equals halfWidth.
                    ColorPickerView.this.outerRadius = ColorPickerView.this.halfWidth - (ColorPickerView.this.radiusPadding / 5);
                }
                if (ColorPickerView.this.shapeType == 1) {
                    // Recomputed on every touch in ring mode; for outerRadius 140 it gives 48
                    // after truncation.
                    ColorPickerView.this.innerRadius = (int) (ColorPickerView.this.outerRadius * 0.3473054f);
                }
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                // Euclidean distance from the touch point to the image centre, compared against
                // the radii below.
                float distance = (float) Math.sqrt(((ColorPickerView.this.centerY - y) * (ColorPickerView.this.centerY - y)) + ((ColorPickerView.this.centerX - x) * (ColorPickerView.this.centerX - x)));
                int action = motionEvent.getActionMasked();
                // CANCEL is treated like UP so an interrupted gesture still ends with a final
                // report.
                boolean released = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
                // Only touches inside the color ring are handled
                if (distance >= ColorPickerView.this.outerRadius || distance <= ColorPickerView.this.innerRadius) {
                    // A release outside the ring reports the last colour picked in this touch.
                    if (released && ColorPickerView.this.hasPickedColor) {
                        ColorPickerView.this.hasPickedColor = false;
                        notifyColor(ColorPickerView.this.pickedColor, true);
                    }
                    return true;
                }
                if (ColorPickerView.this.selectorView != null) {
                    // Moves the touch point from rootLayout's coordinates into its parent's, where
                    // the selector is laid out, then centres the selector on it.
                    int parentX = ((int) motionEvent.getX()) + view.getLeft();
                    int parentY = ((int) motionEvent.getY()) + view.getTop();
                    int selectorLeft = parentX - (ColorPickerView.this.selectorView.getWidth() / 2);
                    int selectorTop = parentY - (ColorPickerView.this.selectorView.getHeight() / 2);
                    int selectorRight = selectorLeft + ColorPickerView.this.selectorView.getWidth();
                    int selectorBottom = selectorTop + ColorPickerView.this.selectorView.getHeight();
                    ColorPickerView.this.selectorView.layout(selectorLeft, selectorTop, selectorRight, selectorBottom);
                }
                int imageX = (int) (motionEvent.getX() - ColorPickerView.this.colorRangeView.getLeft());
                int imageY = (int) (motionEvent.getY() - ColorPickerView.this.colorRangeView.getTop());
                // Scales view coordinates to bitmap pixels. Example: image 300 px wide, bitmap 600
                // px wide, imageX 75 gives bitmapX 150.
                int bitmapX = (imageX * ColorPickerView.this.colorBitmap.getWidth()) / ColorPickerView.this.colorRangeView.getWidth();
                int pixelY = (imageY * ColorPickerView.this.colorBitmap.getHeight()) / ColorPickerView.this.colorRangeView.getHeight();
                int pixelX = bitmapX < 0 ? 0 : bitmapX;
                // getPixel needs coordinates below the bitmap's size.
                if (pixelX >= ColorPickerView.this.colorBitmap.getWidth()) {
                    pixelX = ColorPickerView.this.colorBitmap.getWidth() - 1;
                }
                // A touch left of or above the image gives negative coordinates, which getPixel
                // would reject, so they are clamped to 0.
                if (pixelY < 0) {
                    pixelY = 0;
                }
                if (pixelY >= ColorPickerView.this.colorBitmap.getHeight()) {
                    pixelY = ColorPickerView.this.colorBitmap.getHeight() - 1;
                }
                ColorPickerView.this.pickedColor = ColorPickerView.this.colorBitmap.getPixel(pixelX, pixelY);
                // Set while the finger moves so a later release outside the ring can still report
                // this colour; a release here reports directly and clears it.
                ColorPickerView.this.hasPickedColor = !released;
                notifyColor(ColorPickerView.this.pickedColor, released);
                return true;
            }
        });
    }

    /**
     * Only RGB is passed on; alpha is dropped. With no listener set the colour is ignored.
     */
    private void notifyColor(int color, boolean released) {
        if (this.listener == null) {
            return;
        }
        if (released) {
            this.listener.onColorChanged(Color.red(color), Color.green(color), Color.blue(color));
        } else {
            this.listener.onColorChanging(Color.red(color), Color.green(color), Color.blue(color));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The touch geometry is computed again on the next touch for the new size.
        this.halfWidth = 0;
    }

    /**
     * Sets the view that marks the picked point and the padding that shrinks the touch disc
     * (outer radius = half the image width - radiusPadding / 5).
     */
    public void init(Activity activity, ImageView selector, int radiusPadding) {
        this.selectorView = selector;
        this.radiusPadding = radiusPadding;
        // Geometry is computed again on the next touch with the new padding.
        this.halfWidth = 0;
    }

    public void setColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing until init has supplied a selector view.
     */
    public void setCurrentLocationFromRGB(int selectorColor) {
        if (this.selectorView == null) {
            return;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(selectorColor, hsv);
        // Hue in degrees becomes a fraction of the turn, and the angle is 2 pi times it. For hue
        // 90: hue 0.25, angle about 1.571.
        float hue = hsv[0] / 360.0f;
        float saturation = hsv[1];
        float value = hsv[2];
        Logger.log(this.logTag, "hsv.h:" + hue + "  s:" + saturation + "   v:" + value);
        // The angle is measured from the positive x axis; with screen y pointing down, growing hue
        // turns clockwise.
        double angle = hue * 2.0f * Math.PI;
        float halfImageWidth = this.colorRangeView.getWidth() * 0.5f;
        float halfImageHeight = this.colorRangeView.getHeight() * 0.5f;
        // The 6 px margin keeps full saturation just inside the image edge. The value component is
        // logged but not used for placement.
        double maxRadius = (this.colorRangeView.getWidth() * 0.5f) - 6.0f;
        // Example: width 300 and saturation 0.5 give maxRadius 144 and radius 72; with hue 90 the
        // offset is (0, 72), straight below the centre.
        double radius = maxRadius * saturation;
        // Colours that would land inside the ring's hole leave the selector where it is;
        // innerRadius is only nonzero after a touch in ring mode.
        if (radius < this.innerRadius) {
            return;
        }
        double offsetX = Math.cos(angle) * radius;
        double offsetY = Math.sin(angle) * radius;
        // Rounds the selector's left edge, then adds back half its width to get a whole-pixel
        // centre, shifted into the image's parent coordinates.
        float selectorCenterX = (Math.round(((float) (halfImageWidth + offsetX)) - (this.selectorView.getWidth() * 0.5f)) + (this.selectorView.getWidth() * 0.5f)) + this.colorRangeView.getLeft();
        float selectorCenterY = (Math.round(((float) (halfImageHeight + offsetY)) - (this.selectorView.getHeight() * 0.5f)) + (0.5f * this.selectorView.getHeight())) + this.colorRangeView.getTop();
        // Converts the centre back to the selector's edges, truncating to whole pixels for layout.
        int left = (int) (selectorCenterX - (this.selectorView.getWidth() / 2.0f));
        int top = (int) (selectorCenterY - (this.selectorView.getHeight() / 2.0f));
        int right = this.selectorView.getWidth() + left;
        int bottom = this.selectorView.getHeight() + top;
        this.selectorView.layout(left, top, right, bottom);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called on a
     * thread that has one, such as the main thread.
     */
    public void setImgResource(final int resId) {
        this.imgResId = resId;
        // The swap runs 10 ms later, so touches in that gap still sample the previous bitmap; the
        // touch geometry is not reset.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ColorPickerView.this.colorRangeView.setImageResource(resId);
                // The bitmap is re-read because touch sampling uses colorBitmap, not the
                // ImageView.
                ColorPickerView.this.colorBitmap = ((BitmapDrawable) ColorPickerView.this.colorRangeView.getDrawable()).getBitmap();
            }
        }, 10L);
    }

    public ColorPickerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.outerRadius = 0;
        this.innerRadius = 0;
        this.radiusPadding = 0;
        // Attributes are read before inflation so a cpSrc image replaces the layout's one in
        // initView.
        readAttributes(context, attributeSet);
        initView(context);
        setupTouchListener();
    }
}
