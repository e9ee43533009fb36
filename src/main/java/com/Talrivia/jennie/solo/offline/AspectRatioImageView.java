/*
 * Sizes an ImageView so its content area keeps the drawable's intrinsic aspect ratio, adjusting
 * the width, the height or both according to a bit mask read from XML attributes. The constructor
 * reads the mask, an optional ancestor id and two fractions once. onMeasure starts from the
 * offered size minus padding, may shrink that limit to a fraction of the named ancestor's size,
 * and then derives exact measure specs from the drawable's intrinsic dimensions. With no drawable,
 * a non-positive intrinsic size or no adjust bit set, measurement falls back to ImageView's own.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Set from the adjust attribute: a value of 3 sets both flags, and the default 0 sets neither,
     * which leaves measurement entirely to ImageView.
     */
    private final boolean adjustWidth, adjustHeight;
    /**
     * Id of an ancestor view whose size can cap this view; it is View.NO_ID when the attribute is
     * absent, which disables the cap.
     */
    private final int targetViewId;
    /**
     * Fractions of the target ancestor's width and height that this view may use; the ancestor is
     * only consulted when at least one of them differs from 1.0.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        /// bit 1 adjusts the width, bit 2 adjusts the height
        adjustWidth =
                (a.getInt(R.styleable.AspectRatioImageView_adjust,
                        0) & 1)
                        == 1;
        adjustHeight =
                (a.getInt(R.styleable.AspectRatioImageView_adjust,
                        0) & 2)
                        == 2;
        targetViewId =
                a.
                        getResourceId(R.styleable.AspectRatioImageView_targetViewId,
                                View.NO_ID);
        // Both fractions default to 1.0.
        widthRatio = a.
                getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio =
                a.getFloat(R.styleable.AspectRatioImageView_heightRatio,
                        1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec),
                heightMode = MeasureSpec.getMode(heightMeasureSpec),
                reqWidth = MeasureSpec.getSize(widthMeasureSpec),
                reqHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int padLeftRight = this.getPaddingLeft() + this.getPaddingRight(),
                padTopBottom = this.getPaddingTop() + this.getPaddingBottom();

        // The starting limits are the offered spec sizes less padding, so they describe the
        // content area; the size is taken whatever the spec mode is.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padLeftRight,
                maxHeight = MeasureSpec.getSize(heightMeasureSpec) -
                        padTopBottom;
        // The ancestor lookup only runs when a target id is set and at least one ratio differs
        // from 1.0; with both ratios at 1.0 the offered limits are kept even if a target is named.
        if (this.targetViewId != View.NO_ID &&
                (widthRatio !=
                        1.0 || heightRatio !=
                        1.0)) {
            // Walks up the parent views and stops at the first ancestor whose id matches. If none
            // matches up to the window's root, the limits stay as they are.
            for (View ancestor = this.getParent() instanceof View ? (View) this.
                    getParent() : null; ancestor != null; ancestor =
                    ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null) {
                if (ancestor.
                        getId() == targetViewId) {
                    // A positive layout width or height is a fixed pixel size, while MATCH_PARENT
                    // and WRAP_CONTENT are negative, so the ancestor's last measured size is used
                    // instead. Example: ancestor width 1000, widthRatio 0.5 and horizontal padding
                    // 20 give cappedWidth 480.
                    ViewGroup.LayoutParams targetLayout = ancestor.getLayoutParams();
                    if (targetLayout != null) {
                        double cappedWidth = (targetLayout.
                                width > 0 ?
                                targetLayout.width :
                                ancestor.getMeasuredWidth()) * widthRatio -
                                padLeftRight,
                                cappedHeight = (targetLayout.
                                        height > 0 ?
                                        targetLayout.height :
                                        ancestor.getMeasuredHeight()) *
                                        heightRatio -
                                        padTopBottom;
                        // A cap can only lower a limit, and it is ignored when the padding leaves
                        // it at zero or below.
                        if (cappedWidth > 0 && maxWidth > cappedWidth) {
                            maxWidth = cappedWidth;
                        }
                        if (cappedHeight > 0 && maxHeight > cappedHeight) {
                            maxHeight = cappedHeight;
                        }
                    }
                    // Only the first matching ancestor is used, whether or not it had layout
                    // params.
                    break;
                }
            }
        }

        final Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                // With both bits set, the drawable is scaled uniformly by the smaller of the two
                // scale factors so it fits inside both limits. Example: limits of 300 by 400 and a
                // 200 by 100 drawable give scales 1.5 and 4, so fitRatio is 1.5 and the content is
                // 300 by 150; padding is then added back and both specs become EXACTLY.
                double fitRatioWidth = drawable.getIntrinsicWidth(),
                        fitRatioHeight = drawable.getIntrinsicHeight();
                if (fitRatioWidth > 0 && fitRatioHeight > 0) {
                    // Math.abs keeps the scale factors non-negative when the padding exceeds the
                    // offered size.
                    final double widthScale = Math.abs(maxWidth / fitRatioWidth),
                            heightScale =
                                    Math.abs(maxHeight / fitRatioHeight);
                    final double fitRatio = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds the non-negative product to the
                    // nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) (fitRatioWidth * fitRatio + 0.5) + padLeftRight,
                            MeasureSpec.EXACTLY), MeasureSpec
                            .makeMeasureSpec(
                                    (int) (fitRatioHeight * fitRatio + 0.5) + padTopBottom,
                                    MeasureSpec.EXACTLY
                            ));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // With only the width bit set, the width spec passes through unchanged and the
                // height is forced to follow it. Example: maxWidth 300 and a 200 by 100 drawable
                // give a height of 300 * 100 / 200 = 150, plus vertical padding.
                final double ratioWidth = drawable.getIntrinsicWidth();
                if (ratioWidth > 0) {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / ratioWidth) + padTopBottom,
                            MeasureSpec.EXACTLY
                    ));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // With only the height bit set, the mirror case applies: an exact width is derived
                // from maxHeight and the drawable's width-to-height ratio, while the height spec
                // passes through.
                final double ratioHeight = drawable.getIntrinsicHeight();
                if (ratioHeight > 0) {
                    super.onMeasure(MeasureSpec
                            .makeMeasureSpec(
                                    (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / ratioHeight) + padLeftRight,
                                    MeasureSpec.EXACTLY
                            ), heightMeasureSpec);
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
