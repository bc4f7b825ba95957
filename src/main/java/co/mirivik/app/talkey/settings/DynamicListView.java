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
 * other rows moves it there in the list given to setCheeseList. The move ends when the finger
 * is lifted.
 */
public class DynamicListView extends ListView {
    private ArrayList<String> cheeseList;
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
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (cheeseList == null || position < 0 || position >= cheeseList.size()) {
                    return false;
                }
                draggedPosition = position;
                return true;
            }
        });
    }

    public void setCheeseList(ArrayList<String> cheeseList) {
        this.cheeseList = cheeseList;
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
                if (target != INVALID_POSITION && target != draggedPosition && target < cheeseList.size()) {
                    // Moves the row one step at a time so the rows in between keep their order.
                    int step = target > draggedPosition ? 1 : -1;
                    for (int i = draggedPosition; i != target; i += step) {
                        Collections.swap(cheeseList, i, i + step);
                    }
                    draggedPosition = target;
                    if (getAdapter() instanceof BaseAdapter) {
                        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                    }
                }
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
        return true;
    }
}
