// Stand-in for the Play Services ad banner (an ad service, not rebuilt here): a plain view
// that keeps its size, unit id and the last request; it fetches and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    public f size;
    public String unitId;
    public c request;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    /** Ad size. */
    public void a(f adSize) {
        size = adSize;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = (size == null) ? 0 : Math.min((int) (size.width * density), MeasureSpec.getSize(widthSpec));
        int height = (size == null) ? 0 : (int) (size.height * density);
        setMeasuredDimension(width, height);
    }

    /** Ad unit id. */
    public void a(String adUnitId) {
        unitId = adUnitId;
    }

    /** Loads an ad: here it only keeps the request. */
    public void a(c adRequest) {
        request = adRequest;
    }
}
