/*
 * setItems gives each new text an id and redraws the list. getView fills a recycled or newly
 * inflated row with the text and a colour chosen by isFilterList. ids maps text to id and only
 * grows, and nextId only increases, so an id is never handed to a second text.
 */
package co.mirivik.app.talkey.settings;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.mirivik.app.talkey.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the default reply list and of the filter phrase list. The adapter shows the caller's own
 * list, so a row moved in that list shows in its new place after notifyDataSetChanged. Each text
 * keeps the id it first got (stable ids).
 */
public class ReplyListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    private final boolean isFilterList;
    private ArrayList<String> items;
    private final HashMap<String, Long> ids = new HashMap<String, Long>();
    private long nextId = 0;

    public ReplyListAdapter(Context context, ArrayList<String> items, boolean isFilterList) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.isFilterList = isFilterList;
        setItems(items);
    }

    /**
     * Texts already in ids keep their old id, so passing the same list again after a reorder
     * changes no id.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
        for (String item : items) {
            if (!ids.containsKey(item)) {
                ids.put(item, nextId++);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A text added to the list in place after setItems has no id yet and gets the next one
        // here.
        Long id = ids.get(getItem(position));
        if (id == null) {
            id = nextId++;
            ids.put(getItem(position), id);
        }
        return id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, so the text and colour are set on every call, not only when a row is
        // inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.reply_list_item, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.reply_list_item_text);
        text.setText(getItem(position));
        // Filter phrases are shown in red, replies in black.
        text.setTextColor(ContextCompat.getColor(context, isFilterList ? R.color.red : R.color.text_black));
        return convertView;
    }
}
