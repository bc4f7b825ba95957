/*
 * Feeds a RecyclerView with rows built from a list of AppItem entries. Each AppItem sorts itself
 * once, in its constructor, into types 1 to 5. The type comes from its URI scheme, whether its
 * package is installed, its URI and its extra. bindItem reads that type to choose the row's side
 * icon. On every bind it also reads the AppSettings color and size choices to style the row. The
 * adapter also implements the item touch listener interface, but it only logs touches and never
 * intercepts them.
 */
package co.mirivik.app.talkey.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.service.AppSettings;

import java.util.ArrayList;

public class AppAdapter extends RecyclerView.Adapter implements RecyclerView.OnItemTouchListener {

    /**
     * Held by reference, not copied; getItemCount and bindItem read it on each call.
     */
    ArrayList<AppItem> items;
    /**
     * Counts holders created, not binds, and is only used in the log line.
     */
    int viewCount = 0;
    Context context;
    /**
     * Read on every bind, so a changed color or size setting shows once rows are bound again.
     */
    AppSettings preferences;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because createItemHolder is the only place this adapter creates holders.
        AppViewHolder holder = (AppViewHolder) viewHolder;
        bindItem(holder, position);
    }

    public static class AppItem
    {
        private Drawable icon;
        private String label;
        private String packageName;
        private Uri uri;
        private String extra;
        private int type;
        private Context context;

        public AppItem(Context context,Drawable appIcon, String appName, String packageName, Uri uri, String extra)
        {
            this.icon = appIcon;
            this.label = appName;
            this.packageName = packageName;
            this.uri = uri;
            this.extra = extra;
            this.context = context;

            // Used only for the installed check below.
            AppSettings settings = new AppSettings(context);

            // 1: web link, 2: app not installed, 3-5: installed app
            if(uri.toString().startsWith("http:") || uri.toString().startsWith("https:"))
            {
                this.type = 1;
            }
            else
            {
                // Reached only for non-web URIs, since the web check above runs first. So an http
                // or https item is type 1 even when its package is missing, and any other missing
                // package gives type 2 whatever the URI or extra.
                if(!settings.isPackageInstalled(context, packageName))
                    this.type = 2;
                else
                {
                    // This compares references to the shared Uri.EMPTY instance: an item built
                    // with Uri.EMPTY falls through to type 4 or 5, while any other URI object
                    // gives type 3.
                    if (uri != Uri.EMPTY)
                        this.type = 3;
                    else
                    {
                        // With an empty URI, a non-null extra gives type 4 and a null one gives
                        // type 5; bindItem shows all three installed types alike.
                        if (extra != null)
                            this.type = 4;
                        else
                            this.type = 5;
                    }
                }
            }

        }

        public Drawable getIcon()
        {
            return icon;
        }

        public int getType()
        {
            return type;
        }

        public String getExtra()
        {
            return extra;
        }

        public Uri getUri()
        {
            return uri;
        }

        public String getPackageName()
        {
            return packageName;
        }

        public String getLabel()
        {
            return label;
        }
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder
    {
        protected ImageView icon;
        protected ImageView downloadIcon;
        protected TextView label;
        protected LinearLayout layout;

        private AppViewHolder(View view)
        {
            super(view);

            icon = (ImageView)view.findViewById(R.id.app_img);
            label = (TextView)view.findViewById(R.id.app_txt);
            downloadIcon = (ImageView)view.findViewById(R.id.down_img);
            layout = (LinearLayout)view.findViewById(R.id.app_adapter_layout);
        }
    }

    /**
     * Builds one AppSettings from the context up front and reuses it for every bind.
     */
    public AppAdapter(ArrayList<AppItem> items, Context context)
    {
        super();
        this.items = items;
        this.context = context;
        preferences = new AppSettings(context);
    }

    public AppViewHolder createItemHolder(ViewGroup parent, int viewType)
    {
        viewCount++;
        Logger.log("RV", "OncreateViewHolder ["+viewCount+"]");
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_adapter, null);
        return new AppViewHolder(v);
    }

    public void bindItem(AppViewHolder holder, int position)
    {
        Logger.log("RV", "OnBindViewHolder");
        // position must be within items, or ArrayList.get throws IndexOutOfBoundsException.
        AppItem item = items.get(position);

        holder.icon.setImageDrawable(item.getIcon());
        holder.label.setText(item.getLabel());

        // Type 1 shows the web icon, type 2 the layout's download icon, and types 3 to 5 hide it.
        // A recycled row may carry another type's icon, so each type sets its own.
        switch (item.getType())
        {
            case 1:
                holder.downloadIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_web));
                holder.downloadIcon.setVisibility(View.VISIBLE);
                break;

            case 2:
                //download icon visible
                holder.downloadIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.rec_check_white));
                holder.downloadIcon.setVisibility(View.VISIBLE);
                break;

            case 3:
            case 4:
            case 5:
                holder.downloadIcon.setVisibility(View.GONE);
        }

        // Colors 0 and 2 share the light selector with black text, and 1 gives the dark selector
        // with white text. Any other value leaves the background and text color a recycled row
        // already had.
        switch (preferences.getColor())
        {
            case 0:
            case 2:
                holder.layout.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_selector_white));
                holder.label.setTextColor(ContextCompat.getColor(context, R.color.text_black));
                break;

            case 1:
                holder.layout.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_selector_black));
                holder.label.setTextColor(ContextCompat.getColor(context, R.color.talkey_white));
                break;
        }

        // Sizes 1 to 5 map to five dimension resources; any other value leaves the label's current
        // text size.
        switch (preferences.getSize())
        {
            case 1:
                holder.label.setTextSize(pixelsToSp(context.getResources().getDimension(R.dimen.app_list_items_text_very_small)));
                break;

            case 2:
                holder.label.setTextSize(pixelsToSp(context.getResources().getDimension(R.dimen.app_list_items_text_small)));
                break;

            case 3:
                holder.label.setTextSize(pixelsToSp(context.getResources().getDimension(R.dimen.app_list_items_text_mid)));
                break;

            case 4:
                holder.label.setTextSize(pixelsToSp(context.getResources().getDimension(R.dimen.app_list_items_text_big)));
                break;

            case 5:
                holder.label.setTextSize(pixelsToSp(context.getResources().getDimension(R.dimen.app_list_items_text_very_big)));
                break;
        }
    }

    /**
     * getDimension returns pixels while TextView.setTextSize(float) takes sp, so the pixels are
     * divided by scaledDensity. For example, 30 px at a scaledDensity of 2.0 becomes 15 sp, which
     * setTextSize scales back to 30 px.
     */
    public float pixelsToSp(float px)
    {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px/scaledDensity;
    }

    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Always returns false, so this listener never claims a gesture and the rows receive every
     * touch.
     */
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return false;
    }

    public void onTouchEvent(RecyclerView rv, MotionEvent e)
    {
        Logger.log("adapter", "Touch");
    }

    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept){
    }
}
