package com.mivorio.dev786971.haithamzam.app916758;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that can be tinted using theme-supported ColorStateLists
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN replaces the drawable's colours with the tint and keeps the drawable's alpha.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     *
     * @see android.view.View#View(android.content.Context)
     */
    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    /**
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default
     *                     values for the view. Can be 0 to not look for
     *                     defaults.
     *
     * @see android.view.View#View(android.content.Context)
     */
    public TintableImageView(
            final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // We need to set the PorterDuff.Mode as well.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyleAttr, 0);
                int resourceId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);

                // A resource reference goes through AppCompatResources, so theme attributes inside
                // the colour list resolve on older platforms. Otherwise the attribute is read as a
                // literal colour.
                if (resourceId != 0)
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                else
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);

                // The array must not be used after recycle.
                a.recycle();

                applyTint();

            } catch (Resources.NotFoundException ignored) {

            }
        }
    }

    /**
     * A null tint clears the filter, but the mode is still stored for later tints.
     */
    public final void setTintList(final ColorStateList tint, final PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;

        if (tint != null) {
            // We have a tint, so set the color filter manually
            super.setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        } else {
            // We don't have a tint, so clear the color filter
            super.clearColorFilter();
        }
    }

    /**
     * This method is called when the view needs its drawable state re-applied.
     * This typically happens automatically when a view is attached to a window,
     * but in some cases it requires being called by subclasses.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists change colour with drawable state. A plain colour is applied once
        // and needs no update.
        if (tintList != null && tintList.isStateful()) applyTint();
    }
}
