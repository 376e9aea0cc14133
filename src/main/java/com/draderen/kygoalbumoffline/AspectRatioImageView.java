/*
 * Sizes an image view from its drawable's proportions, optionally capped by a fraction of an
 * ancestor view's size. The constructor reads the flags, the ancestor ID and two ratios from XML
 * attributes into final fields. onMeasure first shrinks the offered content size to any ancestor
 * cap. It then scales the drawable to the width, the height or both, as the flags say, and passes
 * exact specs to ImageView.onMeasure; otherwise it keeps the specs it was given.
 */
package com.draderen.kygoalbumoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/*
 * An ImageView that has useful aspect ratios for maximum sizes.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int maxSizeViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs){

        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle){

        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so a theme-level style can supply
        // values the layout leaves out; the TypedArray must be recycled once all values are read.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 0x1 of aspectRatioFlags turns on width-driven sizing and bit 0x2 turns on
        // height-driven sizing. When both are set the drawable is fitted inside both limits.
        useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 0x1) == 0x1);
        useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 0x2) == 0x2);
        // NO_ID means no ancestor limits the size. The lookup in onMeasure is skipped in that case.
        maxSizeViewId = a.getResourceId(R.styleable.AspectRatioImageView_maxSizeViewId, View.NO_ID);
        // Both ratios default to 1.0; while both stay 1.0 the ancestor cap in onMeasure is skipped
        // even if maxSizeViewId is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    /*
     * Determine desired size from the drawable encapsulated in this view. Also consider maximum
     * width and height ratios if set.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){

        final int hpadding = getPaddingLeft() + getPaddingRight();
        final int vpadding = getPaddingTop() + getPaddingBottom();
        
        double newWidthSize = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
        double newHeightSize = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

        /*
         * Reduce width and height if this view has a maximum overall size requirement.
         */
        double maxWidthRequested = 0;
        double maxHeightRequested = 0;
        if (maxSizeViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {

            // Walks up the parent views until one has maxSizeViewId. Only the first match is used;
            // the walk ends at the top view, whose parent is not a view.
            View view = (getParent() instanceof View) ? (View) getParent() : null;
            while (view != null) {

                final int id = view.getId();

                if (id == maxSizeViewId) {

                    final ViewGroup.LayoutParams lp = view.getLayoutParams();

                    if (lp != null) {

                        int mwidth, mheight;
                        // A positive layout size is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so those fall back to the
                        // ancestor's measured size, which is still 0 if it has not been measured
                        // yet.
                        if (lp.width > 0)
                            mwidth = lp.width;
                        else
                            mwidth = view.getMeasuredWidth();
                        if (lp.height > 0)
                            mheight = lp.height;
                        else
                            mheight = view.getMeasuredHeight();

                        // The cap is the ancestor size times the ratio, minus this view's padding:
                        // a 1000 px wide ancestor with widthRatio 0.5 and 20 px of horizontal
                        // padding gives 480. A cap of 0 or less is ignored below.
                        maxWidthRequested = mwidth * widthRatio - hpadding;
                        maxHeightRequested = mheight * heightRatio - vpadding;

                        if (maxWidthRequested > 0 && newWidthSize > maxWidthRequested)
                            newWidthSize = maxWidthRequested;

                        if (maxHeightRequested > 0 && newHeightSize > maxHeightRequested)
                            newHeightSize = maxHeightRequested;

                    }

                    // The walk stops at the first ancestor with the ID even when it has no layout
                    // params, and in that case no cap is applied.
                    break;
                }

                view = (view.getParent() instanceof View) ? (View) view.getParent() : null;

            }

        }

        final Drawable d = this.getDrawable();
        if (d != null) {

            if (useWidthRatio && useHeightRatio) {

                double dwidth = d.getIntrinsicWidth();
                double dheight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, and a zero would divide by zero,
                // so both fall back to the default measurement.
                if (dwidth > 0 && dheight > 0) {

                    final double widthScale = Math.abs(newWidthSize / dwidth);
                    final double heightScale = Math.abs(newHeightSize / dheight);
                    // Taking the smaller scale fits the drawable inside both limits: 400 x 600 px
                    // of space and a 200 x 100 drawable give scales 2 and 6, so 2 is used and the
                    // view becomes 400 x 200 plus padding. Math.abs keeps the scale positive when
                    // padding made a size negative.
                    final double scale = Math.min(widthScale, heightScale);
                    dwidth *= scale;
                    dheight *= scale;
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    dwidth = dwidth + 0.5;
                    dheight = dheight + 0.5;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)dwidth + hpadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)dheight + vpadding, MeasureSpec.EXACTLY));

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else if (useWidthRatio) {

                final double dwidth = d.getIntrinsicWidth();
                if (dwidth > 0) {

                    double widthScale = newWidthSize / dwidth;
                    double dheight = d.getIntrinsicHeight();
                    dheight *= widthScale;
                    dheight = dheight + 0.5;

                    // Only the height is forced; the width spec passes through unchanged, so the
                    // parent's width rules still apply. With 300 px of width and a 600 x 400
                    // drawable the scale is 0.5 and the height becomes 200 px plus padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)dheight + vpadding, MeasureSpec.EXACTLY));

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else if (useHeightRatio) {

                final double dheight = d.getIntrinsicHeight();
                if (dheight > 0) {

                    double heightScale = newHeightSize / dheight;
                    double dwidth = d.getIntrinsicWidth();
                    dwidth *= heightScale;
                    dwidth = dwidth + 0.5;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)dwidth + hpadding, MeasureSpec.EXACTLY), heightMeasureSpec);

                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }

            } else {

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }

        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }

    }

}
