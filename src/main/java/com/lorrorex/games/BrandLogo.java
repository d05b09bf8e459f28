/*
 * The LorroRex brand mark as an ImageView that fits whatever box its caller gives it. Callers set
 * their own background and padding; the view never takes focus.
 */
package com.lorrorex.games;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

final class BrandLogo {
    static ImageView view(Context context) {
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.lorrorex_brand);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        logo.setFocusable(false);
        logo.setContentDescription("LorroRex Games");
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return logo;
    }

    private BrandLogo() {}
}
