/*
 * Gives a LinearLayout the same edge scrim as the frame variant. The insetForeground drawable is
 * read from attributes, and fitSystemWindows keeps a copy of the insets and enables drawing when a
 * scrim exists. draw paints four edge bands over the children after super.draw. Until insets
 * arrive, draw returns after the children. The drawable callback is tied to window attachment so
 * invalidations from the scrim redraw this view.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a "scrim" drawable over the areas covered by the
 * system window insets. The scrim is supplied by an xml attribute.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	
    /**
     * Null when the attribute is absent. Drawing then stays off even after insets arrive.
     */
    private Drawable scrim;
    /**
     * Null until fitSystemWindows runs, and draw paints nothing while it is null.
     */
    private Rect insets;
    /**
     * One Rect is reused for all four bands on every frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;
    
    public interface InsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Uses the attribute set declared for ScrimInsetsFrameLayout, and the scrim is its insetForeground.
     * Drawing stays off until fitSystemWindows supplies insets.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    	TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array != null) {   
        	scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        	array.recycle();
        	// While this flag is set, the framework calls only the children's drawing for this
        	// layout, not the override below.
        	setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
        	int sc = canvas.save();
        	// Translating by the scroll offset keeps the bands pinned to what is on screen.
        	canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Restores the canvas to its state before the translation.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy, so the bands depend only on the insets given here.
        this.insets = new Rect(insets);
        this.setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Consuming the insets means children do not get them, and since super is not called, no
        // padding is applied here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
		super.onAttachedToWindow();
    	if (scrim != null) {
    		scrim.setCallback(this);
    	}
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	if (scrim != null) {
    		scrim.setCallback(null);
    	}
    }    
    

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
