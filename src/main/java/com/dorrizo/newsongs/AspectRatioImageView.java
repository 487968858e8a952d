package com.dorrizo.newsongs;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable.
 * <p>
 * Flag bits of the constrain attribute choose whether the width, the height or
 * both are used as the constraint. If neither is set the view measures like
 * a plain ImageView.
 * </p>
 * <p>
 * In addition, the ID of an ancestor view and width and height ratios can be
 * given; the ancestor's size scaled by these ratios further limits the
 * available space.
 * </p>
 */
public class AspectRatioImageView extends ImageView {

    private final boolean constrainWidth;
    private final boolean constrainHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
 
    public AspectRatioImageView(android.content.Context context,
            android.util.AttributeSet attrs) {
        this(context, attrs, 0);
    }
 
    public AspectRatioImageView(android.content.Context context,
            android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x1 of constrain selects the width constraint and bit 0x2 the height
        // constraint, so a value of 3 sets both.
        this.constrainWidth = (ta.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 0x1) == 0x1;
        this.constrainHeight = (ta.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 0x2) == 0x2;
        // NO_ID means no ancestor was given, and onMeasure then skips the ancestor search.
        parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1, and while both stay at 1 the ancestor is ignored even when an
        // ID is set.
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Recycle only after the last read; every value needed later is already copied into the
        // final fields.
        ta.recycle();
    }
 
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double availableWidth;
        double availableHeight;
        
        int xpadding = getPaddingLeft() + getPaddingRight();
        int ypadding = getPaddingTop() + getPaddingBottom();
        // Available space excludes padding; the padding is added back into the exact specs handed
        // to super.
        availableWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - (double)xpadding;
        availableHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - (double)ypadding;

        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Try to determine a constraint based on a parent view that is specified.
            View v = this.getParent() instanceof View ? (View)this.getParent() : null;
            // Stops at the first ancestor whose ID matches; if none matches, only the measure
            // specs limit the size.
            while (v != null) {
                if (v.getId() == parentId) {
                    double parentHeight = 0;
                    double parentWidth = 0;
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // Prefer the ancestor's explicit layout size, else its measured size.
                        if (lp.width > 0) {
                            parentWidth = lp.width;
                        }
                        else {
                            parentWidth = v.getMeasuredWidth();
                        }
                        // Example: an ancestor 400 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives 400 * 0.5 - 20 = 180 px.
                        parentWidth *= widthRatio;
                        parentWidth -= xpadding;
                        if (lp.height > 0) {
                            parentHeight = lp.height;
                        }
                        else {
                            parentHeight = v.getMeasuredHeight();
                        }
                        parentHeight *= heightRatio;
                        parentHeight -= ypadding;
                        // The ancestor can only shrink the available space, never enlarge it; a
                        // result of zero or less is ignored.
                        if (parentWidth > 0 && availableWidth > parentWidth) {
                            availableWidth = parentWidth;
                        }
                        if (parentHeight > 0 && availableHeight > parentHeight) {
                            availableHeight = parentHeight;
                        }
                    }
                    break;
                }
                v = v.getParent() instanceof View ? (View)v.getParent() : null;
            }
        }
        Drawable d = getDrawable();
        // Without a drawable there is no aspect ratio, so the view measures like a plain
        // ImageView.
        if (d == null) {        
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (this.constrainWidth && this.constrainHeight) {
            double dw = d.getIntrinsicWidth();
            double dh = d.getIntrinsicHeight();
           
            // Drawables with no intrinsic size report -1, which falls back to plain measuring.
            if (dw > 0 && dh > 0) {
                // The smaller factor fits the drawable inside both limits. Example: a 200x100
                // drawable in 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus padding; the + 0.5
                // rounds to the nearest pixel.
                double factor = Math.min(
                        Math.abs(availableWidth / dw), Math.abs(availableHeight / dh));
     
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)((factor * dw) + 0.5) + xpadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)((factor * dh) + 0.5) + ypadding, MeasureSpec.EXACTLY));
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else if (this.constrainWidth) {
            double dw = d.getIntrinsicWidth();
            if (dw > 0) {
                // The width spec is kept and the height follows it. Example: a 200x100 drawable
                // with 300 px of available width gets a height of 150 plus vertical padding.
                double h = (d.getIntrinsicHeight() * availableWidth) / dw;
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(0.5 + h) + ypadding, MeasureSpec.EXACTLY));
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else if (this.constrainHeight) {
            double dh = d.getIntrinsicHeight();
            if (dh > 0) {
                // Mirror of the width case: the height spec is kept and the width is scaled from
                // the available height.
                double w = (d.getIntrinsicWidth() * availableHeight) / dh;
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(0.5 + w) + xpadding, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
