/*
 * A long press records the pressed position in draggedPosition, and while a row is held,
 * onTouchEvent handles every event itself instead of passing it to ListView. Each move reorders
 * itemList in place and asks a BaseAdapter to redraw, so the adapter must show the same list
 * object. Lifting or cancelling clears draggedPosition and hands ListView a cancel.
 */
package co.mirivik.app.talkey.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A ListView whose rows can be reordered: a long press picks a row up, and dragging it over
 * other rows moves it there in the list given to setItemList. The move ends when the finger
 * is lifted.
 */
public class DynamicListView extends ListView {
    private ArrayList<String> itemList;
    /**
     * INVALID_POSITION means no row is held; isDragging reads only this field.
     */
    private int draggedPosition = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // This is the view's only long-click listener: setting another one elsewhere replaces it,
        // and long presses then no longer start a drag.
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves a long press on a position outside itemList, or before
                // setItemList, to normal handling.
                if (itemList == null || position < 0 || position >= itemList.size()) {
                    return false;
                }
                draggedPosition = position;
                return true;
            }
        });
    }

    public void setItemList(ArrayList<String> itemList) {
        this.itemList = itemList;
    }

    public boolean isDragging() {
        return draggedPosition != INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDragging()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition((int) event.getX(), (int) event.getY());
                // The size check skips list rows that have no entry in itemList.
                if (target != INVALID_POSITION && target != draggedPosition && target < itemList.size()) {
                    // Moves the row one step at a time so the rows in between keep their order.
                    int step = target > draggedPosition ? 1 : -1;
                    // Dragging from 1 to 4 swaps 1-2, 2-3, then 3-4, so the held item ends at 4
                    // and the items at 2, 3 and 4 move up to 1, 2 and 3.
                    for (int i = draggedPosition; i != target; i += step) {
                        Collections.swap(itemList, i, i + step);
                    }
                    draggedPosition = target;
                    if (getAdapter() instanceof BaseAdapter) {
                        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                    }
                }
                // Moves are consumed even when no new target is found, so the list does not scroll
                // during a drag.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedPosition = INVALID_POSITION;
                // The list's own touch handling missed the drag; a cancel resets its state.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
        }
        // Any other action, such as a second finger, is swallowed while a row is held.
        return true;
    }
}
