/*
 * Slides the last child horizontally over drag views pinned to the left or right edge, following
 * touch drags and animating to open or closed. Unlike the library's SwipeLayout, it handles
 * horizontal swipes only and moves the surface by translation rather than through a
 * ViewDragHelper.
 */
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.EnumMap;

/**
 * Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), which no registry reachable
 * from this build serves. It keeps only what the app calls: the last child is the surface; a
 * horizontal drag slides it aside and reveals the drag view added for that edge, which sits at
 * that edge behind the surface. Releasing past half of the drag view opens the row, otherwise it
 * closes.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Only two edges exist here, whereas the library's DragEdge also has Top and Bottom.
     */
    public enum DragEdge {
        Left, Right
    }

    public enum Status {
        Open, Close, Middle
    }

    public interface OnRevealListener {
        void onReveal(View child, DragEdge edge, float fraction, int distance);
    }

    private final EnumMap<DragEdge, View> dragViews = new EnumMap<DragEdge, View>(DragEdge.class);
    /** One listener per child id: rows are bound again on every refresh. */
    private final SparseArray<OnRevealListener> revealListeners = new SparseArray<OnRevealListener>();
    private final int touchSlop;
    private final Rect childRect = new Rect();

    private boolean swipeEnabled = true;
    private DragEdge currentEdge = DragEdge.Right;
    /** How far the surface is moved aside, 0 .. width of the current drag view. */
    private int offset = 0;
    private float downX;
    private float downY;
    private int downOffset;
    private boolean dragging = false;
    private ValueAnimator animator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addDrag(DragEdge edge, View child) {
        dragViews.put(edge, child);
        if (offset == 0) {
            currentEdge = edge;
        }
        requestLayout();
    }

    public void addRevealListener(int childId, OnRevealListener listener) {
        revealListeners.put(childId, listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void open(boolean smooth) {
        moveTo(dragWidth(), smooth);
    }

    public void close(boolean smooth) {
        moveTo(0, smooth);
    }

    public Status getOpenStatus() {
        if (offset == 0) {
            return Status.Close;
        }
        return offset >= dragWidth() ? Status.Open : Status.Middle;
    }

    private View surface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int dragWidth() {
        View drag = dragViews.get(currentEdge);
        return drag == null ? 0 : drag.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each drag view sits at its edge, behind the surface.
        for (DragEdge edge : dragViews.keySet()) {
            View drag = dragViews.get(edge);
            if (drag.getParent() != this) {
                continue;
            }
            int w = drag.getMeasuredWidth();
            int l = edge == DragEdge.Right ? getWidth() - getPaddingRight() - w : getPaddingLeft();
            drag.layout(l, drag.getTop(), l + w, drag.getBottom());
        }
        offset = Math.min(offset, dragWidth());
        applyOffset();
    }

    private void moveTo(int target, boolean smooth) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!smooth || offset == target || !isAttachedToWindow()) {
            setOffset(target);
            return;
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setOffset(int value) {
        value = Math.max(0, Math.min(dragWidth(), value));
        if (value == offset) {
            return;
        }
        offset = value;
        applyOffset();
        dispatchReveal();
    }

    private void applyOffset() {
        View surface = surface();
        if (surface != null) {
            surface.setTranslationX(currentEdge == DragEdge.Right ? -offset : offset);
        }
    }

    /** Reports for each watched child how much of it the moved surface uncovers (0 .. 1). */
    private void dispatchReveal() {
        int revealLeft = currentEdge == DragEdge.Right ? getWidth() - offset : 0;
        int revealRight = currentEdge == DragEdge.Right ? getWidth() : offset;
        for (int i = 0; i < revealListeners.size(); i++) {
            View child = findViewById(revealListeners.keyAt(i));
            if (child == null || child.getWidth() == 0) {
                continue;
            }
            childRect.set(0, 0, child.getWidth(), child.getHeight());
            offsetDescendantRectToMyCoords(child, childRect);
            int shown = Math.max(0, Math.min(revealRight, childRect.right) - Math.max(revealLeft, childRect.left));
            revealListeners.valueAt(i).onReveal(child, currentEdge, shown / (float) child.getWidth(), offset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                return dragging;
            default:
                dragging = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    int moved = Math.round(currentEdge == DragEdge.Right ? -dx : dx);
                    setOffset(downOffset + moved);
                    return true;
                }
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Only the distance dragged decides here, whereas the library's SwipeLayout
                    // also weighs the fling velocity when a drag is released.
                    if (offset * 2 > dragWidth()) {
                        open(true);
                    } else {
                        close(true);
                    }
                    return true;
                }
                return super.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downOffset = offset;
        dragging = false;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
