/*
 * Measures AspectRatioImageView holding a 200 by 100 ShapeDrawable inside a FrameLayout that
 * carries android.R.id.content. It checks the size the view settles on for each aspect mode and
 * ratio source.
 */
package com.mivorio.dev686881.app884088;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Builds a fresh ancestor of the given width and 1000 px height, adds the view with its
     * drawable, and measures the view once with the given specs; the ancestor's id is what
     * ratioViewId can point at.
     */
    private AspectRatioImageView measure(AttributeSet attrs, int ancestorWidth, int widthSpec, int heightSpec) {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(ancestorWidth, 1000));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        ancestor.addView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void widthModeKeepsTheDrawableRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width").build();
        AspectRatioImageView view = measure(attrs, 1000, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // Width mode keeps the exact 300 px width and takes the height from the drawable: 300 *
        // 100 / 200 = 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothModesFitInsideTheAncestorRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width|height")
                .addAttribute(R.attr.ratioViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = measure(attrs, 400, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // The expected size follows the ancestor: 400 * 0.5 = 200 px wide, and at the drawable's
        // 2:1 ratio 100 px high, both inside the 1000 px limits.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    /** In a window the root's parent is no view: an id that no ancestor carries is passed over. */
    @Test
    public void aRatioViewIdThatNoAncestorCarriesLeavesTheWidthAsGiven() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width")
                .addAttribute(R.attr.ratioViewId, "@android:id/list").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = measure(attrs, 400, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // Setting the ancestor as the content view gives it a real parent chain before the view is
        // measured again with the same specs.
        activity.setContentView((FrameLayout) view.getParent());
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // The expected 150 applies the drawable ratio to the given 300 px, not to half of the 400
        // px ancestor.
        assertEquals(150, view.getMeasuredHeight());
    }
}
