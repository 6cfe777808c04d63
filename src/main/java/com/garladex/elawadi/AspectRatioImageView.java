/*
 * An ImageView that sizes itself to keep its drawable's proportions along the dimensions chosen in
 * XML. The constructor reads the lock flags, an ancestor id and two ratios once. onMeasure first
 * shrinks the available content size to that ancestor's size times the ratios. It then derives the
 * free dimension from the drawable's intrinsic proportions and hands exact specs to ImageView's
 * own measuring.
 */
package com.garladex.elawadi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of lockedDimensions; when heightLocked is also set, the drawable is instead
     * scaled to fit inside both sizes.
     */
    private final boolean widthLocked;
    private final boolean heightLocked;
    /**
     * Multipliers for the ancestor's width and height; both default to 1.0, and when both are 1.0
     * the ancestor is not consulted at all.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId; // Id of the ancestor whose size, scaled by the ratios, bounds this view

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reads the AspectRatioImageView styleable with defStyle as the default style attribute;
        // the array is recycled once the values are copied into the final fields.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The locked dimensions are flags: 1 = width, 2 = height
        widthLocked  = (a.getInt(R.styleable.AspectRatioImageView_lockedDimensions, 0) & 1) == 1;
        // Example: a value of 3 sets both flags, 2 sets only heightLocked, and an absent attribute
        // (0) leaves both false, so onMeasure falls through to plain ImageView measuring.
        heightLocked = (a.getInt(R.styleable.AspectRatioImageView_lockedDimensions, 0) & 2) == 2;

        // -1 means no ancestor, which onMeasure checks before walking the parents.
        parentId  =      a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio =     a.getFloat    (R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio =    a.getFloat    (R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }
    @Override
    protected void onMeasure(int measuredWidthSpec, int measuredHeightSpec) {
        int widthMode = MeasureSpec.getMode(measuredWidthSpec);
        int heightMode = MeasureSpec.getMode(measuredHeightSpec);
        int widthSize = MeasureSpec.getSize(measuredWidthSpec);
        int heightSize = MeasureSpec.getSize(measuredHeightSpec);

        int xPadding = getPaddingLeft() + getPaddingRight();
        int yPadding = getPaddingTop()  + getPaddingBottom();
        // Sizes available to the content with padding removed, kept as doubles so the ratio
        // arithmetic below is not truncated.
        double wSize = MeasureSpec.getSize(measuredWidthSpec )-xPadding;
        double hSize = MeasureSpec.getSize(measuredHeightSpec)-yPadding;

        // The ancestor bounds the content size only when an id is given and at least one ratio
        // differs from 1.0.
        if ((parentId!=-1 && (widthRatio!=1.0 || heightRatio!=1.0))) {
            // The walk ends at the window root, whose parent is not a view.
            for (ViewParent p = getParent();
                 p instanceof View;
                 p = p.getParent()) {
                View v = (View) p;
                // The nearest ancestor with that id is used, and the loop stops there whether or
                // not it has layout params.
                if (v.getId() == parentId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        double w, h;
                        // A positive fixed layout size is preferred; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the ancestor's last measured size.
                        w = (lp.width  > 0) ? lp.width  : v.getMeasuredWidth();
                        h = (lp.height > 0) ? lp.height : v.getMeasuredHeight();
                        // Example: an ancestor 400 px wide, widthRatio 0.5 and 20 px of padding
                        // give a bound of 180 content px; the bound can only lower wSize and is
                        // ignored if not positive.
                        w = w*widthRatio -xPadding;
                        h = h*heightRatio-yPadding;
                        if (w > 0 && wSize > w)
                            wSize = w;
                        if (h > 0 && hSize > h)
                            hSize = h;
                    }
                    break;
                }
            }
        }

        Drawable d = this.getDrawable();
        // Without a drawable there is no intrinsic ratio, so normal measuring applies.
        if (d == null) {
            super.onMeasure(measuredWidthSpec, measuredHeightSpec);
            return;
        }

        if (widthLocked && heightLocked) {
            double dWidth  = d.getIntrinsicWidth();
            double dHeight = d.getIntrinsicHeight();

            if (dWidth > 0 && dHeight > 0) {
                // The smaller of the two scale factors fits the drawable inside both sizes.
                // Example: content 300x400 and a 100x50 drawable give scales 3 and 8, so 3 is used
                // and the result is 300x150 plus padding.
                double ratio = Math.abs(wSize / dWidth);
                    ratio    = Math.min(ratio,
                               Math.abs(hSize / dHeight));
                double wNew  = ratio*dWidth;
                double hNew  = ratio*dHeight;

                // Add 0.5 for rounding
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(wNew + 0.5) + xPadding, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec((int)(hNew + 0.5) + yPadding, MeasureSpec.EXACTLY));
            }
            else
                super.onMeasure(measuredWidthSpec, measuredHeightSpec);

        } else if (widthLocked) {
            double dw = d.getIntrinsicWidth();
            if (dw > 0) {
                double dh = d.getIntrinsicHeight();
                // The height follows the width: content width 300 and a 200x100 drawable give 150,
                // padding is added back, and only the height spec is forced to EXACTLY.
                double hNew = wSize * dh / dw;
                // Add 0.5 for rounding
                super.onMeasure(measuredWidthSpec, MeasureSpec.makeMeasureSpec((int)(hNew + 0.5) + yPadding, MeasureSpec.EXACTLY));
            }
            else
                super.onMeasure(measuredWidthSpec, measuredHeightSpec);

        } else if (heightLocked) {
            double dh = d.getIntrinsicHeight();
            if (dh > 0) {
                double dw = d.getIntrinsicWidth();
                // Mirrors the width case: content height 200 and a 100x50 drawable give a width of
                // 400 plus horizontal padding.
                double wNew = hSize * dw / dh;
                // Add 0.5 for rounding
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(wNew + 0.5) + xPadding, MeasureSpec.EXACTLY) , measuredHeightSpec);
            }
            else
                super.onMeasure(measuredWidthSpec, measuredHeightSpec);
        } else {
            super.onMeasure(measuredWidthSpec, measuredHeightSpec);
        }
    }
}
