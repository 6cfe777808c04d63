/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 bitmap, so the drawable's
 * ratio is two to one. The tests check that locked dimensions follow that ratio, and that a named
 * ancestor caps the size only when it is actually found.
 */
package com.garladex.elawadi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * locked names the locked dimensions, and a non-null heightRatio also sets ratioParent to the
     * recycler id. Adding the view to a parent is optional, so each test chooses whether that
     * ancestor exists.
     */
    private static AspectRatioImageView view(String locked, String heightRatio, FrameLayout parent) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lockedDimensions, locked);
        if (heightRatio != null) {
            attrs.addAttribute(R.attr.heightRatio, heightRatio).addAttribute(R.attr.ratioParent, "@id/recycler");
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        if (parent != null) {
            parent.addView(view);
        }
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST specs give each dimension an upper bound and leave the view free to pick a
        // smaller size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void lockedDimensionsFollowTheDrawablesRatio() {
        AspectRatioImageView width = view("width", null, null);
        measure(width, 300, 1000);
        // With the width locked at 300, the height is 300 * 100 / 200 = 150.
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView both = view("width|height", null, null);
        measure(both, 400, 300);
        // With both locked, 400 wide makes 200 high, which fits under the 300 bound, so both sizes
        // stand.
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void theNamedAncestorCapsTheSize() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(1000, 300));
        AspectRatioImageView height = view("height", "0.5", parent);
        measure(height, 1000, 1000);
        // height capped at 300 * 0.5, so the width follows it: 150 * 200 / 100
        assertEquals(300, height.getMeasuredWidth());
    }

    @Test
    public void anAncestorMissingFromTheWindowLeavesTheSizeUncapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A ratio parent is set, but no ancestor has the recycler id, so the height only follows
        // the width: 300 gives 150.
        AspectRatioImageView width = view("width", "0.5", null);
        activity.setContentView(width);
        measure(width, 300, 1000);
        assertEquals(150, width.getMeasuredHeight());
    }
}
