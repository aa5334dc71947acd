/*
 * Robolectric test of AspectRatioImageView's width cap. layOut builds the view from attributes in
 * a fresh activity, gives it a 100 x 100 drawable and measures its frame at exactly 400 x 400. The
 * test then checks the measured width, first with an ancestor that has the matching id and then
 * without one.
 */
package com.mivorio.dev900778.app1067547;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A view that keeps its square drawable's shape, capped at half the width of the ancestor
     * whose id is recycler, laid out in a 400 x 400 frame with this id.
     */
    private static AspectRatioImageView layOut(int ancestorId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        GradientDrawable square = new GradientDrawable();
        square.setSize(100, 100);
        view.setImageDrawable(square);
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(ancestorId);
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame, new FrameLayout.LayoutParams(400, 400));
        // The frame is measured directly, so the result does not depend on a layout pass of the
        // activity's window.
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void capsItsWidthAtItsAncestorAndMeasuresWithoutOne() {
        // The frame carries the recycler id, so the width is capped at 400 × 0.5 = 200.
        assertEquals(200, layOut(R.id.recycler).getMeasuredWidth());
        // No ancestor has the id: the walk ends at the top and the view keeps its own size.
        assertEquals(400, layOut(R.id.music_controls).getMeasuredWidth());
    }
}
