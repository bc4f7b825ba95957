/*
 * Stand-in for the wearable support library's CurvedChildLayoutManager: a vertical list whose
 * items follow the curve of a round screen, each moved right by how far it is from the middle.
 */
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CurvedChildLayoutManager extends LinearLayoutManager {

    public CurvedChildLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        curveChildren();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        curveChildren();
        return scrolled;
    }

    private void curveChildren() {
        float halfHeight = getHeight() / 2f;
        float halfWidth = getWidth() / 2f;
        if (halfHeight <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float centre = (child.getTop() + child.getBottom()) / 2f;
            float y = Math.min(1f, Math.abs(centre - halfHeight) / halfHeight);
            float x = (float) (1 - Math.sqrt(1 - y * y));
            child.setTranslationX(x * halfWidth * 0.5f);
        }
    }
}
