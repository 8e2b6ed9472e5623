package com.lanravex.android.emergency.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.ColorRes;
import app.config.ViewIds;

/** Safe return and share location colour the start, current and destination rows: the oval before each label. */
@RunWith(RobolectricTestRunner.class)
public class ItemDividerViewTest {

    @Test
    public void ovalTakesTheMarkerColourThenTheDividerColourBack() {
        final Context context = RuntimeEnvironment.getApplication();
        final ItemDividerView item = new ItemDividerView(context);
        final GradientDrawable oval = (GradientDrawable) item.findViewById(ViewIds.ovalImageView).getBackground();

        item.setOvalColor(Color.BLUE);
        assertEquals(Color.BLUE, oval.getColor().getDefaultColor());

        item.setOvalColor((String) null);
        assertEquals(Color.parseColor(context.getString(ColorRes.divider_text_color)), oval.getColor().getDefaultColor());

        item.setDescriptionText(null);
        assertEquals(View.GONE, item.findViewById(ViewIds.descriptionText).getVisibility());
    }
}
