/*
 * Array adapter that shows each sample message string in a row_test row with the given typeface.
 * Recycled rows are reused through a view holder, so findViewById runs only when a row is first
 * inflated.
 */
package co.mirivik.app.talkey;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.mirivik.app.talkey.logging.Logger;

public class TestMessageAdapter extends ArrayAdapter<String> {
    private final String tag = TestMessageAdapter.class.getSimpleName();
    private String[] messages;
    private LayoutInflater inflater;
    Typeface typeface = null;

    public TestMessageAdapter(Context context, String[] objects, Typeface typefaceMedium) {
        // A layout id of -1 works because getView is overridden and the base class never inflates
        // it. messages refers to the same array the base class holds.
        super(context, -1, objects);
        messages = objects;
        inflater = LayoutInflater.from(getContext());
        typeface = typefaceMedium;
        Logger.log(tag, "smsanal TestAdapter");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means a new row: inflate it and keep its TextView in the tag.
        // Otherwise the holder stored earlier is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_test, parent, false);

            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.row_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setTypeface(typeface);

        Logger.log(tag, "getView : " + messages[position]);
        holder.textView.setText(messages[position]);
        return convertView;
    }


    private static class ViewHolder {
        private TextView textView;
    }
}
