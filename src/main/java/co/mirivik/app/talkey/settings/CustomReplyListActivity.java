/*
 * Edits an ordered list of default reply sentences that AppSettings keeps as a set of "index|text"
 * strings. onResume decodes the set into the replies list and binds it to a DynamicListView.
 * onPause encodes the current order back, unless a reset has just replaced the stored list. One
 * reused dialog adds a sentence at the top when selectedIndex is -1 or replaces the tapped row
 * otherwise, and it rejects blank or duplicate text. A toggled menu opens SmsAnalysis or resets
 * the list and restarts the activity.
 */
package co.mirivik.app.talkey.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.smsanal.SmsAnalysis;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class CustomReplyListActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String tag = CustomReplyListActivity.class.getSimpleName();
    private Typeface mediumTypeface = null;
    private EditText editText;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    /**
     * Static and public, and reassigned on every onResume.
     */
    public static DynamicListView listView;
    public ArrayList<String> replies;
    /**
     * -1 puts the dialog in add mode; 0 or more is the row being edited.
     */
    private int selectedIndex;
    private ReplyListAdapter adapter;

    private AppSettings settings;

    /**
     * Set by the reset action so the onPause that follows finish() does not write the old list
     * over the freshly reset one; onResume clears it again.
     */
    private boolean skipSave = false;

    private void loadFonts() {
        if (mediumTypeface == null) {
            mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.default_reply_list_layout);

        settings = new AppSettings(this);

        findViewById(R.id.default_reply_list_back_key).setOnClickListener(this);
        findViewById(R.id.default_reply_list_more_key).setOnClickListener(this);
        findViewById(R.id.menu_auto).setOnClickListener(this);
        findViewById(R.id.menu_reset).setOnClickListener(this);

        // One EditText serves both the add and the edit dialogs; its text is replaced before each
        // show.
        editText = new EditText(this);
        editText.setTextColor(Color.parseColor("#000000"));
        // Set a custom cursor drawable via reflection; ignored where the field is unavailable
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(editText, R.drawable.cursor);
        } catch (Exception ignored) {}

        editText.setTextColor(Color.BLACK);

        dialogBuilder = new AlertDialog.Builder(this, R.style.FluentytDialogStyle);
        dialogBuilder.setTitle("Edit Default Reply");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A value of 0 or more replaces that row; -1, set by the add button, inserts
                // instead.
                if (selectedIndex >= 0) {
                    if (!editText.getText().toString().trim().equals("")) {
                        boolean found = false;
                        // Compares the trimmed input with stored entries exactly, e.g. input "Hi "
                        // matches a stored "Hi" and is rejected.
                        for (int i = 0; i < replies.size(); i++) {
                            if (replies.get(i).equals(editText.getText().toString().trim())) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            // Stores the text as typed, untrimmed, then refreshes the adapter.
                            replies.set(selectedIndex, editText.getText() + "");
                            Logger.log(tag, "list edit " + replies.size());
                            adapter.setItems(replies);
                        } else {
                            Toast.makeText(CustomReplyListActivity.this, "This sentence is already existed.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(CustomReplyListActivity.this, "The blank cannot be updated.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!editText.getText().toString().trim().equals("")) {
                        boolean found = false;
                        for (int i = 0; i < replies.size(); i++) {
                            if (replies.get(i).equals(editText.getText().toString().trim())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // New replies go to index 0, so they show first and shift the others
                            // down; the new order is saved in onPause.
                            replies.add(0, editText.getText() + "");
                            Logger.log(tag, "list add " + replies.size());
                            adapter.setItems(replies);
                        } else {
                            Toast.makeText(CustomReplyListActivity.this, "This sentence is already existed.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(CustomReplyListActivity.this, "The blank cannot be updated.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        dialogBuilder.setView(editText);
        dialog = dialogBuilder.create();

        FloatingActionButton addBtn = (FloatingActionButton) findViewById(R.id.multiple_actions);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(tag, "add button");
                // Switches the shared dialog to add mode and empties the field left over from any
                // earlier edit.
                selectedIndex = -1;
                editText.setText("");
                dialog.show();
            }
        });

        loadFonts();
        ((TextView)findViewById(R.id.tv_mid_setting2)).setTypeface(mediumTypeface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Entries come from a set with no order; the number before '|' restores the list order.
        Set<String> strList = settings.getDefaultList();
        skipSave = false;

        Iterator<String> iterator = strList.iterator();
        replies = new ArrayList<String>();
        Logger.log(tag, "default list size: " + strList.size());
        // Sized by the entry count and filled by stored index, so indices must run 0 to size-1,
        // e.g. {"1|Bye","0|Hi"} gives ["Hi","Bye"]; an index at or above the count throws
        // ArrayIndexOutOfBoundsException.
        String temp[] = new String[strList.size()];
        while(iterator.hasNext()) {
            // First token is the index, second is the text, and anything after a further '|' is
            // dropped, e.g. "2|A|B" yields text "A". StringTokenizer skips empty tokens, so "0|"
            // throws NoSuchElementException.
            StringTokenizer st = new StringTokenizer(iterator.next(), "|");
            int idx = Integer.parseInt(st.nextToken());
            temp[idx] = st.nextToken();
            Logger.log(tag, "idx: " + idx + ", List: " + temp[idx]);
        }

        for(int i = 0; i < temp.length; i++) {
            replies.add(temp[i]);
        }

        Logger.log(tag, "list size: " + replies.size());

        adapter = new ReplyListAdapter(this, replies, false);

        listView = (DynamicListView) findViewById(R.id.listview);
        listView.setItemList(replies);
        listView.setOnItemClickListener(this);
        adapter.setItems(replies);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The index prefix keeps the order through the unordered HashSet and keeps equal texts
        // distinct, e.g. ["Hi","Bye"] becomes {"0|Hi","1|Bye"}.
        if(!skipSave) {
            Logger.log(tag, "list size: " + replies.size());
            Set<String> strList = new HashSet<String>();
            for (int i = 0; i < replies.size(); i++) {
                strList.add(i + "|" + replies.get(i));
                Logger.log(tag, i + "th list: " + replies.get(i));
            }
            settings.setDefaultList(strList);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list position is used directly as the index into replies for the later OK handler.
        selectedIndex = position;
        editText.setText(replies.get(selectedIndex));
        // Puts the cursor at the end of the existing text.
        editText.setSelection(replies.get(selectedIndex).length());
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.default_reply_list_back_key:
                finish();
                break;
            case R.id.default_reply_list_more_key: {
                Logger.log(tag, "more touched");
                // The more key only toggles the menu between shown and gone.
                LinearLayout menu = (LinearLayout) findViewById(R.id.custom_reply_menu);
                if (menu.getVisibility() == View.VISIBLE) {
                    menu.setVisibility(View.GONE);
                } else {
                    menu.setVisibility(View.VISIBLE);
                }
            }
                break;
            case R.id.menu_auto:
                Logger.log(tag, "smart preset button");
                // Leaves edit mode. When SmsAnalysis returns, onResume reloads the stored list,
                // which picks up any changes made there.
                selectedIndex = -1;
                findViewById(R.id.custom_reply_menu).setVisibility(View.GONE);
                startActivity(new Intent(CustomReplyListActivity.this, SmsAnalysis.class));
                break;
            case R.id.menu_reset:
                findViewById(R.id.custom_reply_menu).setVisibility(View.GONE);
                AlertDialog.Builder defaultDialogBuilder = new AlertDialog.Builder(this, R.style.FluentytDialogStyle);
                defaultDialogBuilder.setTitle(getResources().getString(R.string.reset_lists))
                        .setMessage(getResources().getString(R.string.reset_lists_content))
                        .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Order matters: the stored list is reset, then skipSave keeps the coming
                        // onPause from saving the old replies over it, and the same intent
                        // relaunches the activity so the new instance's onResume reads the reset
                        // list.
                        dialog.dismiss();
                        finish();
                        settings.initMessageList(true);
                        skipSave = true;
                        startActivity(getIntent());
                    }
                });
                AlertDialog defaultDialog = defaultDialogBuilder.create();
                defaultDialog.show();
                break;
        }
    }
}
