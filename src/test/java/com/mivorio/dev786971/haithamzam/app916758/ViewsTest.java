/*
 * Robolectric tests for the playlist screen's custom views and its Glide setup: the list drops its
 * adapter when detached, the play marker takes its tint from a layout attribute, and
 * AspectRatioImageView sizes itself from its drawable's ratio and from an optional ancestor cap.
 * The last test checks that Glide's manifest parsing finds GlideConfiguration.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * DeviceHost is created before the activity, and run finishes pending work so the list has
     * child rows to inspect.
     */
    private static RecyclerView startScreen() {
        final DeviceHost device = new DeviceHost();
        final Audio485366 activity = Robolectric.buildActivity(Audio485366.class).setup().visible().get();
        device.run();
        return activity.findViewById(R.id.recycler);
    }

    @Test
    public void listDropsAdapterWhenLeavingWindow() {
        final RecyclerView recycler = startScreen();
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void playMarkerIsTintedFromLayoutAttribute() {
        final RecyclerView recycler = startScreen();
        final ImageView marker = recycler.getChildAt(0).findViewById(R.id.play_marker);
        assertTrue(marker instanceof TintableImageView);
        // PorterDuffColorFilter equality compares colour and mode, so this checks both the tint
        // and SRC_IN.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#3F51B5"), PorterDuff.Mode.SRC_IN),
                marker.getColorFilter());
    }

    /**
     * Flags name which sides may adapt to the drawable's ratio; when given, ratios are the
     * fractions of the recycler-id ancestor's width and height that cap the view.
     */
    private AspectRatioImageView image(String flags, int width, int height, String... ratios) {
        final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustFlags, flags);
        if (ratios.length > 0) {
            attrs.addAttribute(R.attr.parentId, "@id/recycler")
                    .addAttribute(R.attr.widthRatio, ratios[0])
                    .addAttribute(R.attr.heightRatio, ratios[1]);
        }
        final AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageMeasuresFromDrawableRatio() {
        // A 600x200 drawable is 3:1, so under a 300 limit on both sides it fits as 300x100; an
        // exact width of 200 at 2:1 gives height 100, and an exact height of 150 gives width 300.
        assertEquals("300x100", measure(image("width|height", 600, 200), atMost(300), atMost(300)));
        assertEquals("200x100", measure(image("width", 100, 50), exactly(200), atMost(1000)));
        assertEquals("300x150", measure(image("height", 100, 50), atMost(1000), exactly(150)));
        // In a scroll container the height is unspecified: the width alone sets the scale.
        assertEquals("300x100", measure(image("width|height", 600, 200), atMost(300),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
    }

    @Test
    public void aspectRatioImageIsCappedByNamedAncestor() {
        final FrameLayout named = new FrameLayout(context);
        named.setId(R.id.recycler);
        named.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        final FrameLayout inner = new FrameLayout(context);
        named.addView(inner);
        final AspectRatioImageView view = image("width|height", 100, 100, "0.5", "0.5");
        inner.addView(view);
        // The named ancestor is 400x300 and both ratios are 0.5, capping the view at 200x150; the
        // square drawable keeps its ratio and takes the smaller side, 150x150.
        assertEquals("150x150", measure(view, atMost(1000), atMost(1000)));

        // A named id that no ancestor has ends the walk at the window's root.
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final AspectRatioImageView unnamed = image("width|height", 100, 100, "0.5", "0.5");
        activity.setContentView(unnamed);
        // With no matching ancestor, the 300 width limit and the square ratio give 300x300.
        assertEquals("300x300", measure(unnamed, atMost(300), atMost(1000)));
    }

    @Test
    public void glideFindsConfigurationInManifest() {
        boolean found = false;
        // ManifestParser returns the GlideModule classes declared as meta-data in the app's
        // manifest.
        for (GlideModule module : new ManifestParser(context).parse()) {
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
    }
}
