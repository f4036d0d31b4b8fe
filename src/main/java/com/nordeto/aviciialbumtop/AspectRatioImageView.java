/*
 * Sizes an ImageView to its drawable's aspect ratio, optionally capped by a fraction of an
 * ancestor's size. The constructor reads the layout attributes once into final fields. onMeasure
 * takes the spec sizes minus padding, may clip them against the ancestor whose id is ratioViewId,
 * then derives the missing dimension from the drawable's intrinsic size. It hands super.onMeasure
 * EXACTLY specs for the derived dimensions and falls back to the incoming specs whenever the
 * drawable or its intrinsic size is unusable.
 */
package com.nordeto.aviciialbumtop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit 1 of the flags attribute (height follows width); useHeightRatio comes from bit
	 * 2, so a flags value of 3 enables both.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Clipping runs only when this id is set and at least one of the two ratios differs from 1.0.
	 */
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);  
        useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 1) == 1);
        useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 2) == 2);
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must not be touched after recycle, which is why every value is copied
        // into a field first.
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// decode measure specs
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// get padding
		int padding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// get desirable size
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		// clip based on ratio view, if one is present
		if ( ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0) ) {
			
			// search for ratio view in ancestor chain
			View view = (View)getParent();
			while (view != null) {
				
				// is it the one - query its layout parameters
				if (view.getId() == ratioViewId) {

					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						// A positive fixed layout size wins, otherwise the ancestor's last
						// measured size is used; e.g. width 1000, widthRatio 0.5, padding 20 gives
						// clipWidth 480, so a desiredWidth of 700 becomes 480.
						double clipWidth = (lp.width > 0 ? lp.width : view.getMeasuredWidth()) * widthRatio - padding;
						double clipHeight = (lp.height > 0 ? lp.height : view.getMeasuredHeight()) * heightRatio - vPadding;
						// Clipping only ever shrinks a desired size, and a non-positive clip value
						// is ignored.
						if (clipWidth > 0 && desiredWidth > clipWidth)
							desiredWidth = clipWidth;
						if (clipHeight > 0 && desiredHeight > clipHeight)
							desiredHeight = clipHeight;
					}
					
					// Only the nearest ancestor carrying the id is consulted.
					break;
					
				} else {
					
					// continue traversal up parent chain
					view = view.getParent() instanceof View ? (View)view.getParent() : null;
				}
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
		
			if (useWidthRatio && useHeightRatio) {
				
				// find upscaling/downscaling ratio and apply to desired size values			
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				// Drawables without an intrinsic size (reported as zero or negative) measure
				// normally.
				if (w > 0 && h > 0) {
					// Uniform fit: a 200x100 drawable with 300x300 desired gives r = min(1.5, 3) =
					// 1.5, so 300x150 plus padding.
					double r = Math.min(Math.abs(desiredWidth / w), Math.abs(desiredHeight / h));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(w * r + 0.5) + padding, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec((int)(h * r + 0.5) + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else if (useWidthRatio) {
				
				// derive the height from the desired width and the drawable's aspect ratio
				double w = d.getIntrinsicWidth();
				if (w > 0) {
					double h = d.getIntrinsicHeight();
					// The width spec passes through unchanged, so clipping affects only the
					// derived height; e.g. desiredWidth 400 with a 200x100 drawable gives height
					// 200 plus vPadding.
					super.onMeasure(
							widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec((int)(0.5 + desiredWidth * h / w) + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else if (useHeightRatio) {
				
				// derive the width from the desired height and the drawable's aspect ratio
				double h = d.getIntrinsicHeight();
				if (h > 0) {
					double w = d.getIntrinsicWidth();
					// Mirrors the width case, deriving the width from desiredHeight.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(0.5 + desiredHeight * w / h) + padding, MeasureSpec.EXACTLY), 
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else {
				
				// none of the flags is set - measure normally
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			
			// no drawable found: just measure normally
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
		}
	}
}
