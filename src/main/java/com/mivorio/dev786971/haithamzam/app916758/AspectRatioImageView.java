package com.mivorio.dev786971.haithamzam.app916758;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can set its width, height or both from the drawable's aspect ratio, optionally
 * capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {

		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {

		super(context, attrs, defStyle);

		// The flags value is a bitmask: 1 adjusts the width, 2 the height, 3 both.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 1) == 1;
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 2) == 2;
		// -1 means no ancestor was named, so the ancestor cap below is skipped.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		final int providedWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int providedHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int providedWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int providedHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

		// These are content limits, the spec size minus padding, and can go negative when padding
		// exceeds the spec size. An unspecified dimension, as in a scroll container, sets no limit.
		double maxWidth = providedWidthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : providedWidth - paddingWidth;
		double maxHeight = providedHeightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : providedHeight - paddingHeight;

		if (this.parentId != -1) {
			// With both ratios at 1.0 the ancestor lookup is skipped, even when an ancestor id is
			// set.
			if (this.widthRatio != 1.0 || this.heightRatio != 1.0) {
				// Try to use the parent view's width or height as the basis of the max image view dimensions.
				ViewParent parent = this.getParent();
				// Walks up the tree and stops at the first ancestor whose id matches.
				// The window root above the top view is not a View, so the walk stops there.
				while (parent instanceof View) {
					final View parentView = (View)parent;

					if (parentView.getId() == this.parentId) {
						final ViewGroup.LayoutParams parentViewLayoutParams = parentView.getLayoutParams();
						if (parentViewLayoutParams != null) {
							final double parentWidth;

							// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed size is
							// used directly.
							if (parentViewLayoutParams.width > 0) {
								// Parent view layout params width *is* set, so use this value.
								parentWidth = parentViewLayoutParams.width;
							}
							else {
								// Parent view layout params width *is not* set, so use the parent view's measured dimension.
								parentWidth = parentView.getMeasuredWidth();
							}

							// For example, a 400 px parent, a ratio of 0.5 and 20 px of padding
							// give 180 px.
							final double parentMaxWidth = (parentWidth * this.widthRatio) - paddingWidth;

							final double parentHeight;

							if (parentViewLayoutParams.height > 0) {
								// Parent view layout params height *is* set, so use this value.
								parentHeight = parentViewLayoutParams.height;
							}
							else {
								// Parent view layout params height *is not* set, so use the parent view's measured dimension.
								parentHeight = parentView.getMeasuredHeight();
							}

							final double parentMaxHeight = (parentHeight * this.heightRatio) - paddingHeight;

							// The parent-based limits only ever shrink the available space.
							if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
								maxWidth = parentMaxWidth;
							}
							if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
								maxHeight = parentMaxHeight;
							}
						}

						break;
					}

					parent = parentView.getParent();
				}
			}
		}

		final Drawable d = this.getDrawable();

		if (d != null) {
			if (this.adjustWidth && this.adjustHeight) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();

				// With neither dimension limited there is nothing to scale to.
				if (intrinsicWidth > 0 && intrinsicHeight > 0 && !Double.isInfinite(Math.min(maxWidth, maxHeight))) {
					double dw = maxWidth / intrinsicWidth;
					double dh = maxHeight / intrinsicHeight;

					// The smaller ratio fits both limits while keeping the aspect ratio: max
					// 300x300 and intrinsic 600x200 give 0.5 and 1.5, so 0.5 and a 300x100 image.
					final double scale = Math.min(Math.abs(dw), Math.abs(dh));

					dw = scale * intrinsicWidth;
					dh = scale * intrinsicHeight;

					// Adding 0.5 before the cast rounds to the nearest pixel; padding is added
					// back because the spec covers the whole view.
					super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth + (int)(dw + 0.5), MeasureSpec.EXACTLY), MeasureSpec
							.makeMeasureSpec(paddingHeight + (int)(dh + 0.5), MeasureSpec.EXACTLY));
				}
				else {
					// Can't scale, so use default handling.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.adjustWidth) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicWidth > 0 && !Double.isInfinite(maxWidth)) { // Only adjust when the drawable has a positive intrinsic width and the width is limited.
					// The width spec is passed on unchanged and only the height is derived: max
					// width 200 and intrinsic 100x50 give a height of 100 plus padding.
					final double scale = maxWidth / intrinsicWidth;

					final double dh = scale * intrinsicHeight;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(paddingHeight + (int)(dh + 0.5), MeasureSpec.EXACTLY));
				}
				else {
					// Can't scale, so use default handling.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.adjustHeight) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicHeight > 0 && !Double.isInfinite(maxHeight)) { // Only adjust when the drawable has a positive intrinsic height and the height is limited.
					// The height spec is passed on unchanged and only the width is derived from
					// the height scale.
					final double scale = maxHeight / intrinsicHeight;

					final double dw = scale * intrinsicWidth;

					super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth + (int)(dw + 0.5), MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					// Can't scale, so use default handling.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
