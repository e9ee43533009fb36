/*
 * Checks how AspectRatioImageView measures itself and which colour filter TintableImageView
 * applies. Both views are built in code from Robolectric attribute sets, inside an Audio480602
 * activity that uses the app theme. The aspect helper loads a 200x100 picture, a 2:1 ratio, so
 * each expected size can be worked out from that ratio and the measure specs passed in. The capped
 * helper puts the view in a frame whose id and 400-pixel layout width an ancestor lookup can find.
 * The tint tests compare the view's filter with PorterDuffColorFilter objects built from the
 * expected colour and mode.
 */
package com.Talrivia.jennie.solo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The activity is built but not created; it serves only as a themed context and resource
        // source, and the theme is set so the views' attributes resolve.
        activity = Robolectric.buildActivity(Audio480602.class).get();
        activity.setTheme(R.style.AppTheme);
    }

    private static ShapeDrawable picture(final int width, final int height) {
        // Setting the intrinsic size gives the view a picture ratio without needing a bitmap.
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /** An AspectRatioImageView as a layout gives it: app:adjust and the other attributes in pairs. */
    private AspectRatioImageView aspect(final String adjust, final String... attributes) {
        final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        // Attributes come in name and value pairs; an odd count makes attributes[i + 1] go out of
        // bounds.
        for (int i = 0; i < attributes.length; i += 2) {
            // Each name is looked up as an attr resource in the app package; a name that is not
            // found resolves to 0.
            attrs.addAttribute(activity.getResources().getIdentifier(attributes[i], "attr", activity.getPackageName()),
                    attributes[i + 1]);
        }
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        view.setImageDrawable(picture(200, 100));
        return view;
    }

    private static String measure(final View view, final int widthSpec, final int heightSpec) {
        view.measure(widthSpec, heightSpec);
        // Returns "WxH" so one assertEquals checks both sides.
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int exactly(final int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static int atMost(final int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    /**
     * UNSPECIFIED ignores the size, so 0 is only a filler.
     */
    private static final int UNSPECIFIED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    @Test
    public void anAspectRatioViewSizesItselfFromItsPicture() {
        // Exact width 300 gives a height of 300 / 2 = 150. Exact height 100 gives a width of 200.
        // With both at most 300, the width fills to 300 and the height of 150 still fits.
        assertEquals("300x150", measure(aspect("width"), exactly(300), UNSPECIFIED));
        assertEquals("200x100", measure(aspect("height"), UNSPECIFIED, exactly(100)));
        assertEquals("300x150", measure(aspect("width|height"), atMost(300), atMost(300)));
    }

    /** The view inside a frame with the recycler's id and a layout width of 400. */
    private AspectRatioImageView capped(final String... attributes) {
        final AspectRatioImageView view = aspect("width|height", attributes);
        final FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.recycler);
        frame.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        frame.addView(view);
        return view;
    }

    @Test
    public void theNamedAncestorCapsTheSpaceAtAFraction() {
        // Half of the frame's 400 width is 200, which is below the offered 300, so the view
        // measures 200 wide and 100 high.
        assertEquals("200x100", measure(capped("targetViewId", "@id/recycler", "widthRatio", "0.5"), atMost(300), atMost(300)));
    }

    @Test
    public void theCapNeedsTheAncestorAFractionBelowOneAndAPictureSize() {
        // @id/seekbar matches no ancestor, since the frame's id is recycler. The frame is still
        // placed in a real activity so the lookup runs through a full view tree, and the result
        // stays uncapped at 300x150.
        final AspectRatioImageView unnamed = capped("targetViewId", "@id/seekbar", "widthRatio", "0.5");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView((View) unnamed.getParent());
        assertEquals("300x150", measure(unnamed, atMost(300), atMost(300)));
        // A ratio of 1.0 leaves no cap.
        assertEquals("300x150", measure(capped("targetViewId", "@id/recycler", "widthRatio", "1.0"), atMost(300), atMost(300)));
        final AspectRatioImageView sizeless = capped("targetViewId", "@id/recycler", "widthRatio", "0.5");
        // A ColorDrawable has no intrinsic size (-1), so there is no picture ratio and the exact
        // specs stand at 300x300.
        sizeless.setImageDrawable(new ColorDrawable(Color.RED));
        assertEquals("300x300", measure(sizeless, exactly(300), exactly(300)));
    }

    @Test
    public void aTintableViewTintsItsImageWithTheColourForItsState() {
        final TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@color/abc_tint_btn_checkable").build());
        // Reads the same colour state list straight from resources to get the expected colours.
        final ColorStateList tints = AppCompatResources.getColorStateList(activity, R.color.abc_tint_btn_checkable);
        final int enabled = tints.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
        final int disabled = tints.getColorForState(new int[0], 0);
        // The enabled and default colours must differ, or the test could not tell the two states
        // apart.
        assertNotEquals(enabled, disabled);

        // The tint is applied as an SRC_IN filter in the colour for the view's current state, so
        // disabling the view swaps in the other colour.
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void setTintChangesOrClearsTheTint() {
        final TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build());
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // An explicit tint replaces both the colour and the blend mode.
        view.setTint(ColorStateList.valueOf(Color.BLUE), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());

        // A null list removes the filter entirely, whatever mode is passed.
        view.setTint(null, PorterDuff.Mode.MULTIPLY);
        assertNull(view.getColorFilter());
    }
}
