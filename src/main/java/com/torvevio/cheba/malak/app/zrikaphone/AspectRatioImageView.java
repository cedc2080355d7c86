/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio. The constructor reads the
 * flags, an optional ancestor id and two ratios from styled attributes once. onMeasure takes the
 * space it is offered and can cap it by a fraction of the named ancestor's size. It then derives
 * the adjusted side or sides from the drawable's intrinsic proportions and hands exact specs to
 * ImageView. With no drawable, or with neither flag set, the parent's measure specs pass through
 * unchanged.
 */
package com.torvevio.cheba.malak.app.zrikaphone;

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
     * Set from bit 0x1 of attribute index 0. When both flags are set, the drawable is fitted
     * inside both sides.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Resource id of an ancestor whose size limits the available space; -1 means no ancestor is
     * consulted.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height. Both default to 1, and when both are exactly
     * 1.0 the ancestor lookup is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context c, final AttributeSet attrs) {
        
        this(c, attrs, 0);
    }

    public AspectRatioImageView(final Context c, final AttributeSet attrs, final int defStyle) {
        
        super(c, attrs, defStyle);

        final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Attribute 0 is one integer read as a bit set, so a value of 3 turns on both adjustments.
        adjustWidth = ((a.getInt(0, 0) & 0x1) == 0x1);
        adjustHeight = ((a.getInt(0, 0) & 0x2) == 0x2);
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);

        // The framework pools TypedArray objects, so this one must be recycled once its values
        // have been copied out.
        a.recycle();
    }

    @SuppressWarnings("all")

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int wSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();
        final Drawable drawable = getDrawable();
        // Both sizes are without padding. An unspecified side (as in a scrolling list) offers the
        // drawable's own size.
        double availableWidth = wSpecMode == MeasureSpec.UNSPECIFIED && drawable != null ? drawable.getIntrinsicWidth() : wSize - paddingX;
        double availableHeight = hSpecMode == MeasureSpec.UNSPECIFIED && drawable != null ? drawable.getIntrinsicHeight() : hSize - paddingY;

        /* check the parent */
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            
            ViewParent parent = getParent();
            View theParent = null;
            
            while (parent instanceof View) {
                
                // Walks up to the first ancestor with a matching id. If none is found before the
                // window, whose parent is no view, the sizes stay unchanged.
                theParent = (View) parent;
                
                if (theParent.getId() == parentId) {
                    
                    final ViewGroup.LayoutParams lp = theParent.getLayoutParams();

                    if (lp != null) {
                        
                        // A positive layout width is an explicit pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. Example: a measured width of 400, widthRatio 0.5 and 20 px of
                        // padding give a cap of 180.
                        final double parentWidth = (lp.width > 0) ? lp.width : theParent.getMeasuredWidth();
                        final double newParentWidth = (parentWidth * widthRatio) - paddingX;
                        final double newParentHeight;

                        if (lp.height > 0) {
                            
                            newParentHeight = (lp.height * heightRatio) - paddingY;
                        }
                        else {
                            
                            newParentHeight = (theParent.getMeasuredHeight() * heightRatio) - paddingY;
                        }

                        // The cap only ever shrinks the space. A zero or negative cap, such as one
                        // from an ancestor not yet measured, is ignored.
                        if (newParentWidth > 0 && availableWidth > newParentWidth) {
                            
                            availableWidth = newParentWidth;
                        }

                        if (newParentHeight > 0 && availableHeight > newParentHeight) {
                            
                            availableHeight = newParentHeight;
                        }
                    }
                    break;
                }
                
                parent = theParent.getParent();
            }
        }

        if (drawable != null) {

            if (adjustWidth && adjustHeight) {

                final double dW = drawable.getIntrinsicWidth();
                final double dH = drawable.getIntrinsicHeight();

                // A drawable that reports no intrinsic size, such as a color, gives -1 here, so
                // the plain ImageView measurement is used.
                if (dW > 0 && dH > 0) {

                    // Fit inside both limits. Example: a 200x100 drawable with 300 by 300 available
                    // gives scale 1.5, so 300x150 plus padding.
                    final double scale = Math.min(Math.abs(availableWidth / dW), Math.abs(availableHeight / dH));
                    // Adding 0.5 before the cast rounds to the nearest pixel, so 149.6 becomes
                    // 150.
                    final int w = paddingX + ((int) (dW * scale + 0.5f));
                    final int h = paddingY + ((int) (dH * scale + 0.5f));
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    return;
                }
                
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            else if (adjustWidth) {

                final double dW = drawable.getIntrinsicWidth();

                if (dW > 0) {

                    final double dH = drawable.getIntrinsicHeight();
                    // The width spec passes through, capped to the available width, and the height
                    // follows the ratio. Example: width 300 with a 200x100 drawable gives 150 plus
                    // padding.
                    final int w = MeasureSpec.makeMeasureSpec(paddingX + (int) availableWidth, wSpecMode);
                    final int h = paddingY + ((int) (availableWidth * dH / dW + 0.5f));

                    super.onMeasure(w, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    return;
                }
                
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            else if (adjustHeight) {

                final double dH = drawable.getIntrinsicHeight();

                if (dH > 0) {

                    final double dW = drawable.getIntrinsicWidth();
                    // The height spec passes through, capped to the available height, and the
                    // width follows the ratio. Example: a height of 150 with a 200x100 drawable
                    // gives a width of 300 plus padding.
                    final int w = paddingX + ((int) (availableHeight * dW / dH + 0.5f));
                    final int h = MeasureSpec.makeMeasureSpec(paddingY + (int) availableHeight, hSpecMode);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), h);
                    return;
                }
                
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            
            // When there is a drawable but neither flag is set, the view measures like a plain
            // ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
