package com.torvevio.cheba.malak.app.zrikaphone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view with the app's attributes, showing a 200x100 image, inside a 400x400 ancestor. */
    private static AspectRatioImageView measured(final String adjust, final String widthRatio, final String heightRatio) {
        return measured(adjust, widthRatio, heightRatio, R.id.recycler, MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
    }

    /** The same, with the ancestor of that id on the screen's window, measured with spec on both sides. */
    private static AspectRatioImageView measured(final String adjust, final String widthRatio, final String heightRatio,
            final int ancestorId, final int spec) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build();
        final FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(ancestorId);
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(400, 400));
        final FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        parent.addView(view);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void sizesItselfFromItsDrawableCappedByTheChosenAncestor() {
        // Both sides adjusted: the image fits 300x300 at 300x150.
        AspectRatioImageView view = measured("width|height", "1", "1");
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // Half the ancestor's 400 caps the width at 200, so the image keeps its own size.
        view = measured("width|height", "0.5", "0.5");
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void oneAdjustedSideFollowsTheOther() {
        // Width adjusted: the height follows the 300 available at the image's 2:1.
        AspectRatioImageView view = measured("width", "1", "1");
        assertEquals(150, view.getMeasuredHeight());
        // Height adjusted: the width follows the 300 available at 2:1.
        view = measured("height", "1", "1");
        assertEquals(600, view.getMeasuredWidth());
    }

    @Test
    public void withoutTheChosenAncestorOrALimitTheImageKeepsItsSize() {
        // No ancestor has the id: the walk ends at the window and no cap applies.
        AspectRatioImageView view = measured("width|height", "0.5", "0.5", R.id.scrollview, MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // Unspecified sides, as in a scrolling list: the image's own 200x100.
        view = measured("width|height", "1", "1", R.id.recycler, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
