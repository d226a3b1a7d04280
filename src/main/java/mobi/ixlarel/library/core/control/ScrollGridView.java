/*
 * Grid that takes the full height of all its rows instead of scrolling, so it can sit inside a
 * scrolling parent. onMeasure swaps in an unbounded height limit, measures, then writes the result
 * into the layout params.
 */
package mobi.ixlarel.library.core.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Grid view không cuộn được (không scroll được vì đã được đặt vào scroll view)
 *
 */
public class ScrollGridView extends GridView {
    public ScrollGridView(Context context) {
        super(context);
    }

    public ScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a measure spec can hold lets GridView measure every row
        // rather than clip to the parent's height.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup.LayoutParams params = getLayoutParams();
        // Stores the measured height so later layout passes keep the full-content height.
        params.height = getMeasuredHeight();
    }

}
