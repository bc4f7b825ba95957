/*
 * Binds a list of reply strings to bubble-shaped text rows whose colours and text size come from
 * settings fixed at construction. Each row is a single TextView made in onCreateViewHolder, and
 * onBindViewHolder restyles it fully on every bind, since a recycled row may last have shown an
 * item of the other group. The length argument splits the list: items before it are drawn as
 * filled bubbles, items from it on as outlined ones. A tap passes the bound string to the
 * listener, if one was given.
 */
package co.mirivik.app.talkey.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import co.mirivik.app.talkey.R;

/**
 * The watch reply list: each reply drawn as a bubble in the colour theme (0 white, 1 black,
 * 2 blue) and text size (1 to 5) of the message. Items from position length on (the defaults
 * and "speak now") are set apart as outlined bubbles below a gap. A tap hands the text to the
 * listener.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    /**
     * Callback for a tapped reply; it receives exactly the string shown in the row.
     */
    public interface BubbleTextView {
        void onTextSelected(String message);
    }

    private final Context context;
    private final ArrayList<String> replies;
    private final int color;
    private final int size;
    /**
     * Index of the first item drawn apart; with a value at or past the list size, no item is set
     * apart.
     */
    private final int length;
    private final BubbleTextView listener;

    public MessageAdapter(Context context, ArrayList<String> replies, int color, int size, int length,
                          BubbleTextView listener) {
        this.context = context;
        this.replies = replies;
        this.color = color;
        this.size = size;
        this.length = length;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        // 12 dp at the sides and 6 dp above and below; dp truncates, so at density 1.5 these are
        // 18 and 9 px.
        int padding = dp(12);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String text = replies.get(position);
        boolean apart = position >= length;
        TextView textView = holder.textView;
        textView.setText(text);

        int fill;
        int stroke;
        int textColor;
        // Any theme value other than 0 or 1 falls to the blue branch.
        switch (color) {
            case 0: // white
                fill = apart ? color(R.color.white) : color(R.color.new_blue);
                stroke = color(R.color.new_blue);
                textColor = apart ? color(R.color.new_blue) : color(R.color.white);
                break;
            case 1: // black
                fill = apart ? color(R.color.background_black) : color(R.color.new_blue);
                stroke = apart ? color(R.color.gray) : color(R.color.new_blue);
                textColor = color(R.color.white);
                break;
            default: // blue
                fill = apart ? color(R.color.new_blue) : color(R.color.white);
                stroke = color(R.color.white);
                textColor = apart ? color(R.color.white) : color(R.color.new_blue);
                break;
        }
        // A new drawable on each bind, so rows never share one background whose colours a later
        // bind would change.
        GradientDrawable bubble = new GradientDrawable();
        bubble.setCornerRadius(dp(20));
        bubble.setColor(fill);
        bubble.setStroke(dp(2), stroke);
        textView.setBackground(bubble);
        textView.setTextColor(textColor);

        // Sizes 1 to 5 run from very small to very big; any other value keeps the default.
        switch (size) {
            case 1:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.list_items_text_very_small));
                break;
            case 2:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.list_items_text_small));
                break;
            case 3:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.list_items_text_mid));
                break;
            case 4:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.list_items_text_big));
                break;
            case 5:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.list_items_text_very_big));
                break;
        }

        // Reuses the params set in onCreateViewHolder, the only place these rows are made, so the
        // cast holds. With length 3 the item at position 3 gets a 16 dp top margin and position 4
        // gets 4 dp; with length 0 the first row is apart but gets no gap, since nothing stands
        // above it.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) textView.getLayoutParams();
        // The first item set apart gets a gap above it.
        params.setMargins(dp(16), apart && position == length && position > 0 ? dp(16) : dp(4), dp(16), dp(4));
        textView.setLayoutParams(params);

        // The text is captured at bind time and the listener is replaced on every bind, so a
        // recycled row reports its current item.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTextSelected(text);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    private int color(int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /**
     * Converts dp to pixels by the screen density, dropping the fraction: at density 1.5, dp(2) is
     * 3 and dp(20) is 30.
     */
    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }
}
