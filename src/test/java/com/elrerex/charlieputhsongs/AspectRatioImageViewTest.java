/*
 * Measures an AspectRatioImageView built from XML attributes, holding a 200x100 drawable inside a
 * FrameLayout with 400x400 layout params, and checks the width-by-height results for each
 * constrain mode and width ratio.
 */
package com.elrerex.charlieputhsongs;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/** A view from XML attributes holding a 200x100 drawable, measured in width x height. */
	private static String measure(String constrain, String widthRatio, int width, int height) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.constrain, constrain)
						.addAttribute(R.attr.parentId, "@id/root")
						.addAttribute(R.attr.widthRatio, widthRatio).build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
		root.setId(R.id.root);
		root.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		root.addView(view);
		// Width is given exactly and height only as an upper bound.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizesFromTheDrawableRatioWithinTheAncestorCap() {
		assertEquals("300x150", measure("width", "1.0", 300, 1000));
		// With the 2:1 drawable and height capped at 120, the expected size keeps the ratio by
		// shrinking the width to 240.
		assertEquals("240x120", measure("width|height", "1.0", 300, 120));
		// The ancestor's 400 wide layout with ratio 0.5 caps the available width at 200.
		assertEquals("300x100", measure("width", "0.5", 300, 1000));
		// With both constrained, the 200 cap from 400 times 0.5 sets the width, and the 2:1 ratio
		// gives a height of 100.
		assertEquals("200x100", measure("width|height", "0.5", 300, 1000));
	}
}
