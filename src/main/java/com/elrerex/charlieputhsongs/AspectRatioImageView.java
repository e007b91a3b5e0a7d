/*
 * Measures an ImageView so that the constrained axes follow the drawable's intrinsic aspect ratio.
 * The constructor reads the constrain flags, an ancestor id and two ratios once into final fields.
 * onMeasure first works out the space available inside the padding. It may shrink that space to a
 * fraction of a chosen ancestor's size. It then picks a sizing mode from the constrain flags and
 * passes EXACTLY specs for the derived axes to super.onMeasure.
 */
package com.elrerex.charlieputhsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final double	heightRatio;
	private final boolean	heightConstrained;
	/**
	 * Holds -1 when no ancestor is named, which turns the ancestor lookup off.
	 */
	private final int		parentId;
	private final double	widthRatio;
	private final boolean	widthConstrained;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
        
		TypedArray a = context.obtainStyledAttributes(attrs,
    			R.styleable.AspectRatioImageView, defStyle, 0);
        // Constraint flags: 1 = width, 2 = height.
        this.widthConstrained = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 1) == 1;
        this.heightConstrained = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 2) == 2;
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1.0; when both stay at 1.0, onMeasure skips the ancestor search
        // even if parentId is set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		double actualWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double actualHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		// Caps the available size at a fraction of the named ancestor's size. For example, with
		// ancestor lp.width 400, widthRatio 0.5 and 20px horizontal padding, testWidth is 180, so
		// a spec width of 300 shrinks to 180.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View view = (View)getParent();
			while (view != null) {
				int id = view.getId();
				// Only the nearest ancestor with this id is used, because of the break below.
				if (id == parentId) {
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						// A positive lp.width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead.
						double testWidth = lp.width > 0 ? 
								lp.width * widthRatio - paddingX :
								view.getMeasuredWidth() * widthRatio - paddingX;
						double testHeight = lp.height > 0 ? 
								lp.height * heightRatio - paddingY :
								view.getMeasuredHeight() * heightRatio - paddingY;
						// A non-positive test value, as when the ancestor is not measured yet,
						// leaves the spec size untouched.
						if (testWidth > 0 && actualWidth > testWidth) {
							actualWidth = testWidth;
						}
						if (testHeight > 0 && actualHeight > testHeight) {
							actualHeight = testHeight;
						}
					}
					break;
				}
				view = (View)view.getParent();
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			// Both axes are constrained, so the image is scaled to fit the box. With a 300x200 box
			// and a 600x300 drawable, xRatio is 0.5, yRatio is 0.667 and ratio is 0.5, which gives
			// 300x150 plus padding.
			if (widthConstrained && heightConstrained) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Set width.
					double xRatio = Math.abs(actualWidth / intrinsicWidth);
					double yRatio = Math.abs(actualHeight / intrinsicHeight);
					double ratio = Math.min(xRatio, yRatio);
					int width = (int)(intrinsicWidth * ratio + 0.5);
					widthSize = width + paddingX;
					widthMode = MeasureSpec.EXACTLY;
					// Set height.
					int height = (int)(intrinsicHeight * ratio + 0.5);
					heightSize = height + paddingY;
					heightMode = MeasureSpec.EXACTLY;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
							MeasureSpec.makeMeasureSpec(heightSize, heightMode));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthConstrained) {
				double ww = d.getIntrinsicWidth();
				if (ww > 0) {
					double hh = d.getIntrinsicHeight();
					// With actualWidth 300 and a 600x300 drawable, the height becomes 150. The
					// width spec goes to super unchanged.
					int newHeight = (int)(actualWidth * hh / ww + 0.5);
					heightSize = newHeight + paddingY;
					heightMode = MeasureSpec.EXACTLY;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							heightSize, heightMode));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightConstrained) {
				double hh = d.getIntrinsicHeight();
				// A drawable with no intrinsic height reports -1 or 0, which falls through to the
				// normal measurement.
				if (hh > 0) {
					double ww = d.getIntrinsicWidth();
					int newWidth = (int)(actualHeight * ww / hh + 0.5);
					widthSize = newWidth + paddingX;
					widthMode = MeasureSpec.EXACTLY;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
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
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
