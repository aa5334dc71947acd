/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio at measure time. The constructor
 * reads an adjust bit set, an ancestor id and two ratios from XML attributes into final fields,
 * and onMeasure uses them in two stages. First, when an ancestor id is set and a ratio differs
 * from 1.0, it walks up the parents to that ancestor and caps the available content size at the
 * given fraction of the ancestor's size. Then, depending on the adjust bits, it derives one or
 * both dimensions from the drawable and passes EXACTLY specs to ImageView.onMeasure; otherwise the
 * incoming specs pass through unchanged.
 */
package com.mivorio.dev900778.app1067547;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     *  Should this view retain the aspect ratio of the drawable on the width?
     */
    private final boolean adjustWidth;

    /**
     * Should this view retain the aspect ratio of the drawable on the height?
     */
    private final boolean adjustHeight;

    /**
     * The ID of the ancestor view to constrain this view's width and height to.
     */
    private final int parentViewId;

    /**
     * The fraction of the ancestor view's width to constrain this view to.
     */
    private final double widthRatio;

    /**
     * The fraction of the ancestor view's height to constrain this view to.
     */
    private final double heightRatio;

    /**
     * Used for XML inflation; a defStyleAttr of 0 means no default style attribute is consulted
     * for these attributes.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, 
                                                      R.styleable.AspectRatioImageView,
                                                      defStyleAttr,
                                                      0);

        // Read the styled attributes
        int adjustSides = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // adjustSides is a bit set: 1 keeps the width, 2 keeps the height, 3 does both.
        adjustWidth = ((adjustSides & 1) == 1);
        adjustHeight = ((adjustSides & 2) == 2);
        // The -1 default means no ancestor, and onMeasure then skips the walk; the 1.0 ratio
        // defaults below also skip it when both stay 1.0, so a parentViewId alone changes nothing.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // All values are already copied into the final fields, so the TypedArray can go back to
        // its pool here.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Content size without padding, taken from the spec size whatever the mode.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (parentViewId != -1) {
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                View parent = (View)getParent();

                while (parent != null) {
                    if (parent.getId() == parentViewId) {
                        ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();

                        if (parentLayoutParams != null) {
                            double parentDesiredWidth;
                            double parentDesiredHeight;

                            // A positive layout width is a fixed size; MATCH_PARENT, WRAP_CONTENT
                            // and 0 fall back to the measured width, which is 0 before the
                            // ancestor is measured. Example: width 400, widthRatio 0.5, padding 20
                            // gives 180.
                            if (parentLayoutParams.width > 0) {
                                parentDesiredWidth = parentLayoutParams.width * widthRatio - horizontalPadding;
                            }
                            else {
                                parentDesiredWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                            }
                            if (parentLayoutParams.height > 0) {
                                parentDesiredHeight = parentLayoutParams.height * heightRatio - verticalPadding;
                            }
                            else {
                                parentDesiredHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                            }

                            // The cap only shrinks: a desiredWidth of 300 against a limit of 180
                            // becomes 180, and a limit of 0 or less is ignored.
                            if (parentDesiredWidth > 0 && desiredWidth > parentDesiredWidth) {
                                desiredWidth = parentDesiredWidth;
                            }

                            if (parentDesiredHeight > 0 && desiredHeight > parentDesiredHeight) {
                                desiredHeight = parentDesiredHeight;
                            }
                        }
                        // Stops at the first ancestor with the id, even when it has no layout
                        // params.
                        break;
                    }

                    // The walk ends at the top view, whose parent is not a View.
                    parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            // Both sides: the drawable is scaled by the smaller fit ratio so it fits the available
            // box. Example: 200x100 in 300x300 gives ratios 1.5 and 3, so 1.5, and the +0.5 rounds
            // to 300x150 before padding is added back.
            if (adjustWidth && adjustHeight) {
                double drawableIntrinsicWidth = d.getIntrinsicWidth();
                double drawableIntrinsicHeight = d.getIntrinsicHeight();

                if (drawableIntrinsicWidth > 0 && drawableIntrinsicHeight > 0) {
                    double widthRatio = Math.abs(desiredWidth / drawableIntrinsicWidth);
                    double heightRatio = Math.abs(desiredHeight / drawableIntrinsicHeight);
                    double ratio = Math.min(widthRatio, heightRatio);

                    desiredWidth = drawableIntrinsicWidth * ratio + 0.5;
                    desiredHeight = drawableIntrinsicHeight * ratio + 0.5;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)desiredWidth + horizontalPadding, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)desiredHeight + verticalPadding, MeasureSpec.EXACTLY));
                }
                else {
                    // Drawables without an intrinsic size report 0 or -1, so there is no ratio to
                    // keep.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth) {
                double drawableIntrinsicWidth = d.getIntrinsicWidth();

                if (drawableIntrinsicWidth > 0) {
                    // The width spec is kept and the height is derived into desiredWidth: a
                    // 200x100 drawable at width 300 gives 100*300/200+0.5, truncated to 150, plus
                    // vertical padding.
                    desiredWidth = d.getIntrinsicHeight() * desiredWidth / drawableIntrinsicWidth + 0.5;

                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec((int)desiredWidth + verticalPadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight) {
                double drawableIntrinsicHeight = d.getIntrinsicHeight();

                if (drawableIntrinsicHeight > 0) {
                    // Mirror case: height stays and width is derived, so a 200x100 drawable at
                    // height 50 gets width 100 plus horizontal padding.
                    desiredHeight = d.getIntrinsicWidth() * desiredHeight / drawableIntrinsicHeight + 0.5;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)desiredHeight + horizontalPadding, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // Here and in the other fallback calls the original specs are passed on, so any
            // ancestor cap computed above has no effect.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
