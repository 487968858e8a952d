// Small stand-in for the support library's LinearLayoutManager: scrollToPosition and
// findFirstCompletelyVisibleItemPosition, handed on to the ListView inside RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/** Vertical list positions, read from and set on the RecyclerView's ListView. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(final Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView != null) {
            recyclerView.listView.setSelection(position);
        }
    }

    /** Adapter position of the first row shown whole, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        ListView list = recyclerView.listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= list.getPaddingTop()
                    && child.getBottom() <= list.getHeight() - list.getPaddingBottom()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
