/*
 * An ImageView that tints its drawable with a colour filter taken from a ColorStateList. The list
 * comes from styleable index 0 or from setTint, and the mode defaults to SRC_IN. The colour is
 * picked for the current drawable state. drawableStateChanged applies it again when the list is
 * stateful, so pressed or selected states recolour the image.
 */
package com.mivorio.dev508729.app464580;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadTintAttributes(context, attrs, defStyleAttr);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}


	/**
	 * A resource id is tried first so that AppCompatResources can resolve a colour-selector
	 * resource; otherwise the attribute is read as a plain colour. A missing resource is swallowed
	 * and leaves the view untinted.
	 */
	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		try {
			if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(
						context, attrs, Styleables.StyleableIds.TintableImageView, defStyleAttr, 0);

				int tintId = a.getResourceId(0, 0);
				if (tintId != 0) {
					tintList = AppCompatResources.getColorStateList(context, tintId);
				} else {
					tintList = a.getColorStateList(0);
				}

				a.recycle();

				applyTint();
			}
		}
		catch (Resources.NotFoundException ex) {
		}
	}

	private void applyTint() {
		if (tintList != null) {
			// 0 is the fallback colour when no state in the list matches.
			int color = tintList.getColorForState(getDrawableState(), 0);
			super.setColorFilter(color, tintMode);
		}
	}

	/**
	 * A null list removes the filter; a non-null list sets the filter and invalidates so the new
	 * colour is drawn.
	 */
	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;
		if (tintList != null) {
			int color = tintList.getColorForState(getDrawableState(), 0);
			super.setColorFilter(color, tintMode);
			invalidate();
		}
		else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A list that is not stateful returns the same colour in every state, so it is not applied
		// again.
		if ((tintList != null) && tintList.isStateful()) {
			applyTint();
		}
	}
}
