package com.veltelix.hellowallpaper;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network's loader, which is not part of this app: it shows a placeholder
 * banner, a word on a solid colour, where the network would show its ad.
 */
public class AdLoader {

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
        // A new load replaces the banner that the last one put there.
        layout.removeView(layout.findViewWithTag(AdLoader.class));

        TextView banner = new TextView(activity);
        banner.setTag(AdLoader.class);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        layout.addView(banner, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}
