/*
 * An ImageView that tints its image with a color filter picked from a ColorStateList. The list
 * comes from the tint attribute at construction or from setTint. drawableStateChanged picks the
 * color again when the view's state changes, so a pressed or selected view can show a different
 * color.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		loadAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		loadAttributes(context, attrs, defStyleAttr);
	}
	
	private void applyTint()
	{
		if (tintList != null)
		{
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}
	
	private void loadAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		if (context != null)
		{
			try
			{
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				int resource = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A nonzero resource id is loaded through AppCompatResources, which can resolve
				// color state list resources on older platform versions. Otherwise the attribute
				// is read directly as a color or list.
				tintList = (resource != 0) ? android.support.v7.content.res.AppCompatResources.getColorStateList(context, resource) : a.getColorStateList(R.styleable.TintableImageView_tint);
				a.recycle();
				
				applyTint();
			}
			catch (Resources.NotFoundException e) {}
		}
	}
	
	public final void setTint(final ColorStateList tintList, final PorterDuff.Mode tintMode)
	{
		this.tintList = tintList;
		this.tintMode = tintMode;
		
		if (tintList != null)
		{
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else super.clearColorFilter();
	}
	
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		
		// Only a stateful list varies by state. For example, a list with a pressed color and a
		// default color swaps the filter between them as the view is pressed and released.
		if (tintList != null && tintList.isStateful())
		{
			applyTint();
		}
	}
}
