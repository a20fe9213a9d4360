package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The default view of an annotation: its title above its subtitle, on a light background.
 */
public class AnnotationView extends LinearLayout {

    public AnnotationView(Context context, Annotation annotation) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setText(annotation.getTitle());
        addView(titleView);

        TextView subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.DKGRAY);
        subtitleView.setText(annotation.getSubtitle());
        // An annotation without a subtitle shows its title alone.
        subtitleView.setVisibility(TextUtils.isEmpty(annotation.getSubtitle()) ? GONE : VISIBLE);
        addView(subtitleView);
    }
}
