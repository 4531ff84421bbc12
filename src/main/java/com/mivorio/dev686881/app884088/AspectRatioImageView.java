/*
 * An ImageView whose measured size follows the aspect ratio of its drawable. The constructor reads
 * the XML attributes once into final fields. onMeasure then works out the space available for
 * content from the incoming specs minus padding. It can shrink that space to a fraction of a
 * chosen ancestor's size. It then scales the drawable's intrinsic size to fit and passes exact
 * specs to ImageView.onMeasure, adding the padding back. With no drawable, no mode bit set, or a
 * non-positive intrinsic size, the incoming specs are passed through unchanged.
 */
package com.mivorio.dev686881.app884088;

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
	 * Both flags come from bits of the aspectMode attribute. Value 1 keeps the width and derives
	 * the height, 2 keeps the height and derives the width, and 3 fits both. The default 0 leaves
	 * measuring to ImageView.
	 */
	private final boolean useWidth, useHeight;
	/**
	 * Names an ancestor whose size, times widthRatio or heightRatio (each defaulting to 1.0), caps
	 * the available content size.
	 */
	private final int ratioViewId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
		useWidth = ((array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1);
		useHeight = ((array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2);
		ratioViewId = array.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingHoriz = this.getPaddingLeft() + this.getPaddingRight();
		int paddingVert = this.getPaddingTop() + this.getPaddingBottom();
		// These are content sizes with padding removed; padding is added back after scaling.
		double desiredWidth = widthSize - paddingHoriz;
		double desiredHeight = heightSize - paddingVert;
		
		// The ancestor clamp runs only when an id is set and at least one ratio differs from 1.0.
		if (ratioViewId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			// See if we can find a parent view with the specific resource id
			View p = getParent() instanceof View ? (View)getParent() : null;
			// Walks up the parent chain. The first ancestor with the id ends the search, even when
			// it has no layout params.
			while (p != null) {
				if (p.getId() == ratioViewId) {
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					if (lp != null) {
    					double w1 = 0;
    					// A positive layout width is a fixed size and is preferred; MATCH_PARENT
    					// and WRAP_CONTENT are negative, so they fall back to the measured width.
    					if (lp.width > 0)
    					    w1 = lp.width;
    					else
    						w1 = p.getMeasuredWidth();
    					// clamp width to the given ratio of the parent's width
                        double w2 = (w1 * widthRatio) - paddingHoriz;
                        // Only shrinks. With an ancestor 1000 wide, ratio 0.5 and padding 20, w2
                        // is 480, so a desired 700 becomes 480; a non-positive w2 is ignored.
                        if (w2 > 0 && desiredWidth > w2)
                        	desiredWidth = w2;
                        // See if we can repeat above with the height
                        double h1 = 0;
                        if (lp.height > 0)
                            h1 = lp.height;
                        else
                            h1 = p.getMeasuredHeight();
                        // clamp height to the given ratio of the parent's height
                        double h2 = (h1 * heightRatio) - paddingVert;
                        if (h2 > 0 && desiredHeight > h2)
                        	desiredHeight = h2;
					}
					break;
				}
				p = p.getParent() instanceof View ? (View)p.getParent() : null;
			}
		}

        final Drawable d = getDrawable();
		if (d != null) {
			if (useWidth && useHeight) {
				// the image has fixed width and height, only need to use available space
				double w1 = d.getIntrinsicWidth();
				double h1 = d.getIntrinsicHeight();
				if (w1 > 0 && h1 > 0) {
					// Math.abs keeps the scale non-negative when padding exceeds the spec size.
					// The smaller scale makes the drawable fit both ways: 200x100 into 480x300
					// gives min(2.4, 3.0) = 2.4, so the result is 480x240 plus padding.
					final double s1 = Math.abs(desiredWidth / w1);
					final double s2 = Math.abs(desiredHeight / h1);
					final double scale = Math.min(s1, s2);

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					final int finalw = (int) (w1 * scale + 0.5) + paddingHoriz;
					final int finalh = (int) (h1 * scale + 0.5) + paddingVert;

					super.onMeasure(MeasureSpec.makeMeasureSpec(finalw, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(finalh, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (useWidth) {
				// the image width is fixed, adjust the height to maintain the aspect ratio
				double w1 = d.getIntrinsicWidth();

				if (w1 > 0) {
					// With a desired width of 480 and a 200x100 drawable, the scale is 2.4, so the
					// height is 240 plus vertical padding. The width spec is passed on unchanged.
					double scale = desiredWidth / w1;

					int finalh = (int) (d.getIntrinsicHeight() * scale + 0.5) + paddingVert;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalh, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (useHeight) {
				// the image height is fixed, adjust the width to maintain the aspect ratio
				double h1 = d.getIntrinsicHeight();

				if (h1 > 0) {
					// Mirrors the width case: the height spec is kept, and the width is the
					// intrinsic width times desiredHeight over the intrinsic height.
					double scale = desiredHeight / h1;

					int finalw = (int) (d.getIntrinsicWidth() * scale + 0.5) + paddingHoriz;

					super.onMeasure(MeasureSpec.makeMeasureSpec(finalw, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
