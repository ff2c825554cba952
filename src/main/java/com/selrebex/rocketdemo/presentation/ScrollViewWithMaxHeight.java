/*
 * A ScrollView whose height can be capped: setMaxHeight stores a limit, and each measure pass
 * clamps the offered height to it and measures with AT_MOST so shorter content can stay smaller. A
 * negative limit, the default -1, means no cap.
 */
package com.selrebex.rocketdemo.presentation;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;

public class ScrollViewWithMaxHeight extends ScrollView{
    private static final String TAG = " ScrollViewWMaxHeight";
    public static int WITHOUT_MAX_HEIGHT_VALUE = -1;

    private int maxHeight = WITHOUT_MAX_HEIGHT_VALUE;

    public ScrollViewWithMaxHeight(Context context) {
        super(context);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeightMeasureSpec = heightMeasureSpec;
        try {
            int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
            // With maxHeight 300 and 500 offered, 300 is used; a maxHeight of 0 caps the height to
            // zero.
            if (maxHeight >= 0 && desiredHeight > maxHeight) {
                desiredHeight = maxHeight;
            }
            // maintain preference to be scrolled to its children
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight,
                    MeasureSpec.AT_MOST);
            // Any exception here is only logged, and the finally block still measures with
            // whatever spec was built so far.
            this.getLayoutParams().height = desiredHeight;
        } catch (Exception e) {
            Log.e(TAG, "Error forcing height " + e.getMessage());
        } finally {
            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
        }
    }

    /**
     * The new limit takes effect on the next measure pass, since this method does not request a
     * layout itself.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

}
