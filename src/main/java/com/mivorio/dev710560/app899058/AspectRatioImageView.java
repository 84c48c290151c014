/*
 * Image view that sizes itself to its drawable's aspect ratio. The constructor reads which
 * dimension drives the size, an optional ancestor id and two ratios. onMeasure first lowers the
 * available width and height to that ancestor's size times the ratios. It then derives the other
 * dimension from the drawable's intrinsic size and hands exact specs to ImageView. With no
 * drawable, no flags, or a drawable without an intrinsic size, measuring falls through to
 * ImageView unchanged.
 */
package com.mivorio.dev710560.app899058;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthBased;
	private final boolean heightBased;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attribute indices follow the styleable array: 0 flags, 1 height ratio, 2 ancestor id, 3
		// width ratio.
		TypedArray a = context.obtainStyledAttributes(attrs, AttrResources.Styleable.AspectRatioImageView, defStyle, 0);
		// proportion base flags: 1 = image width, 2 = image height
		widthBased = (a.getInt(0, 0) & 1) == 1;
		heightBased = (a.getInt(0, 0) & 2) == 2;
		// -1 means no ancestor, and onMeasure then skips the ancestor search.
		ratioParentId = a.getResourceId(2, -1);
		// Both ratios default to 1, and when both are 1 the ancestor search is skipped even if an
		// id is set.
		widthRatio = a.getFloat(3, 1);
		heightRatio = a.getFloat(1, 1);
		a.recycle();
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		double maxWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		double parentWidth = 0;
		double parentHeight = 0;
		
		// Walks up the parents to the first one with the configured id; if none matches, the
		// limits stay as the measure specs gave them.
		if (ratioParentId != -1 && !(widthRatio == 1 && heightRatio == 1)) {
			// Find the appropriate parent... Ratio is relative to that parent size
			ViewParent viewParent = getParent();
			while (viewParent != null) {
				final View parentView = (View) viewParent;
				if (parentView.getId() == ratioParentId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						// A positive layout size is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the ancestor's measured
						// size.
						if (params.width > 0) {
							parentWidth = params.width;
						} else {
							parentWidth = parentView.getMeasuredWidth();
						}
						// Example: an ancestor 1000 wide with width ratio 0.5 and horizontal
						// padding 20 gives a limit of 480.
						parentWidth = parentWidth * widthRatio - paddingWidth;
						if (params.height > 0) {
							parentHeight = params.height;
						} else {
							parentHeight = parentView.getMeasuredHeight();
						}
						parentHeight = parentHeight * heightRatio - paddingHeight;
						// The ancestor can only lower a limit, never raise it, and a zero or
						// negative result is ignored.
						if (parentWidth > 0 && !(maxWidth <= parentWidth)) {
							maxWidth = parentWidth;
						}
						if (parentHeight > 0 && !(maxHeight <= parentHeight)) {
							maxHeight = parentHeight;
						}
					}
					// Stops at the first match even when it has no layout params, which leaves the
					// limits unchanged.
					break;
				}
				viewParent = parentView.getParent();
			}
		}
		
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (widthBased && heightBased) {
				final double drawableWidth = (double) drawable.getIntrinsicWidth();
				final double drawableHeight = (double) drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1 here, which sends them to the
				// default measure.
				if (!(drawableWidth <= 0) && !(drawableHeight <= 0)) {
					// The smaller of the two scale factors fits the drawable inside both limits; an
					// unspecified height sets no limit.
					// Example: a 200x100 drawable in 400x100 gives factors 2 and 1, so the view is
					// 200x100 plus padding.
					double ratio = Math.abs(maxWidth / drawableWidth);
					final double yratio = Math.abs(maxHeight / drawableHeight);
					if (ratio > yratio && heightMode != MeasureSpec.UNSPECIFIED) {
						ratio = yratio;
					}
					// Adding 0.5 before the int cast rounds the positive scaled size to the
					// nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth + (int) (drawableWidth * ratio + 0.5), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(paddingHeight + (int) (drawableHeight * ratio + 0.5), MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthBased) {
				final double drawableWidth = (double) drawable.getIntrinsicWidth();
				if (!(drawableWidth <= 0)) {
					// Height follows the width limit: a 200x100 drawable with a 400 pixel limit
					// gives 200.
					final double nextHeight = maxWidth * drawable.getIntrinsicHeight() / drawableWidth;
					// Width is forced exact only when the ancestor shrank the limit below the
					// spec's space, e.g. a 300 limit against 400 available gives exactly 300 plus
					// padding; otherwise the original width spec is kept.
					super.onMeasure(maxWidth < originalWidth - paddingWidth ? MeasureSpec.makeMeasureSpec(paddingWidth + (int) (maxWidth + 0.5), MeasureSpec.EXACTLY) : widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(paddingHeight + (int) (nextHeight + 0.5), MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightBased) {
				final double drawableHeight = (double) drawable.getIntrinsicHeight();
				if (!(drawableHeight <= 0)) {
					final double nextWidth = maxHeight * drawable.getIntrinsicWidth() / drawableHeight;
					// Width follows the height limit, e.g. a 100x200 drawable with 300 of height
					// gives 150; the height spec passes through unchanged, whatever its mode.
					super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth + (int) (nextWidth + 0.5), MeasureSpec.EXACTLY), heightMeasureSpec);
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
