package com.dorrizo.newsongs;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view with a 200x100 drawable and 10 px padding all round, measured in at most 300x200. */
    static String measure(final AttributeSet attrs, final ViewGroup parent) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    static AttributeSet constrain(final String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.constrain, flags).build();
    }

    @Test
    public void eachConstraintScalesTheOtherSideToTheDrawable() {
        // Width: 280 px inside the padding gives a height of 140; the width spec is kept.
        assertEquals("220x160", measure(constrain("width"), null));
        // Height: 180 px inside the padding gives a width of 360; the height spec is kept.
        assertEquals("380x120", measure(constrain("height"), null));
        // Both: the smaller factor, 280 / 200, fits the drawable into both sides.
        assertEquals("300x160", measure(constrain("width|height"), null));
        // Neither: a plain ImageView, the drawable's size plus padding.
        assertEquals("220x120", measure(Robolectric.buildAttributeSet().build(), null));
    }

    @Test
    public void aMatchingAncestorScaledByTheRatiosLimitsTheSpace() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.scrollview);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        LinearLayout between = new LinearLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(between);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrain, "width|height")
                .addAttribute(R.attr.parentId, "@id/scrollview")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        // 400 * 0.5 - 20 = 180 px of width, so a factor of 0.9; the ancestor's 1000 px of height
        // do not widen the 180 px the spec leaves.
        assertEquals("200x110", measure(attrs, between));

        // Both ratios at 1: the ancestor is not looked at.
        AttributeSet plain = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrain, "width|height")
                .addAttribute(R.attr.parentId, "@id/scrollview")
                .build();
        assertEquals("300x160", measure(plain, between));
    }
}
