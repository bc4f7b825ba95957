/*
 * Lets the user turn bad-word and emoji filtering on or off and edit an ordered list of filter
 * phrases, all kept in AppSettings. onCreate wires the two switches, which write to prefs at once.
 * It also builds one shared edit dialog: the floating button opens it with editPosition -1 to add,
 * and a list tap opens it with the tapped index to edit. onResume rebuilds words from the stored
 * "index|text" set and binds it to the list. onPause writes words back in the same form, so phrase
 * edits reach storage only when the screen leaves the foreground.
 */
package co.mirivik.app.talkey.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.service.AnalyticsTracker;
import co.mirivik.app.talkey.service.AppSettings;

import com.kyleduo.switchbutton.SwitchButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class FilterSettingActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private final String tag = MessengerSettingActivity.class.getSimpleName();
    private AppSettings prefs;
    Context context;
    /**
     * Loaded once by loadFont before the layout is set, then applied to the two filter labels in
     * setContentView.
     */
    private Typeface typeface = null;
    private AnalyticsTracker tracker;

    /**
     * -1 means the next OK adds a new phrase; 0 or more is the index in words being replaced.
     */
    private int editPosition;
    /**
     * Single input field, built once in onCreate and shared by the add and edit paths; its text
     * persists between openings until a path resets it.
     */
    private EditText editText;
    private AlertDialog.Builder dialogBuilder;
    /**
     * One dialog instance reused for every add and edit, so its button handler reads editPosition
     * at the moment OK is pressed.
     */
    private AlertDialog dialog;

    /**
     * Static, so it holds the list view of whichever instance ran onResume last.
     */
    public static DynamicListView filterList;
    /**
     * Working copy of the phrases in display order; the dialog changes it and onPause persists it.
     */
    public ArrayList<String> words;
    private ReplyListAdapter adapter;
    /**
     * Reset to false on every resume; when true, onPause skips saving.
     */
    private boolean skipSave = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, whose override applies the typeface to the labels.
        loadFont();
        setContentView(R.layout.activity_filter_setting);

        prefs = new AppSettings(this);

        findViewById(R.id.back_key).setOnClickListener(this);
        // Context used for the switch toasts.
        context = getBaseContext();
        tracker = new AnalyticsTracker(getApplication());
        tracker.trackScreen("FilterSettingActivity");

        final SwitchButton bad_words = (SwitchButton)findViewById(R.id.bad_words_toggle);
        // State is set before the listener is attached, so loading the stored value neither writes
        // it back nor shows a toast.
        bad_words.setChecked(prefs.isWordFilter());

        bad_words.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log(tag, "is checked?: " + isChecked);
                prefs.setWordFilter(isChecked);
                if(isChecked){
                    Toast.makeText(context, "Bad words will be filtered.", Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(context, "Bad words will be shown.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final SwitchButton emoji = (SwitchButton)findViewById(R.id.imoji_toggle);
        emoji.setChecked(prefs.isEmoFilter());

        emoji.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.log(tag, "is checked?: " + isChecked);
                prefs.setEmoFilter(isChecked);
                if(isChecked){
                    Toast.makeText(context, "Emoji will be filtered.", Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(context, "Emoji will be shown.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        editText = new EditText(this);
        editText.setTextColor(Color.parseColor("#000000"));
        // Set the custom cursor drawable through the hidden TextView field
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(editText, R.drawable.cursor);
        } catch (Exception ignored) {}

        editText.setTextColor(Color.BLACK);
        dialogBuilder = new AlertDialog.Builder(this, R.style.FluentytDialogStyle);
        dialogBuilder.setTitle("Edit Default Reply");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isExist = false;
                // Edit path: the tapped row is replaced in place. Example: words ["a","b"], tap
                // row 1, type "c", press OK, and words becomes ["a","c"].
                if(editPosition >= 0){
                    if(!editText.getText().toString().trim().equals("")){
                        // Linear scan for an equal entry using the trimmed text; any match cancels
                        // the change and shows a toast instead.
                        for(int i = 0 ; i < words.size() ; i++){
                            if(words.get(i).equals(editText.getText().toString().trim())){
                                isExist = true;
                                break;
                            }
                        }
                        if(!isExist){
                            // Only the in-memory list and adapter change here; storage is updated
                            // when the screen pauses.
                            words.set(editPosition, editText.getText()+"");
                            Logger.log(tag, "list edit "+words.size());
                            adapter.setItems(words);
                        }
                        else{
                            Toast.makeText(FilterSettingActivity.this, "This sentence is already existed.", Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        Toast.makeText(FilterSettingActivity.this, "The blank cannot be updated.", Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    // Add path, reached after the floating button sets editPosition to -1.
                    if(!editText.getText().toString().trim().equals("")){
                        for(int i = 0 ; i < words.size() ; i++){
                            if(words.get(i).equals(editText.getText().toString().trim())){
                                isExist = true;
                                break;
                            }
                        }
                        if(!isExist){
                            // New phrases go to index 0, so they show first and push the rest down
                            // one; that order is what onPause stores.
                            words.add(0, editText.getText()+"");
                            Logger.log(tag, "list add "+words.size());
                            adapter.setItems(words);
                        }
                        else{
                            Toast.makeText(FilterSettingActivity.this, "This sentence is already existed.", Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        Toast.makeText(FilterSettingActivity.this, "The blank cannot be updated.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        dialogBuilder.setView(editText);

        dialog = dialogBuilder.create();
        FloatingActionButton filter_action_btn = (FloatingActionButton)findViewById(R.id.filter_actions);
        filter_action_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.log(tag, "add button");
                // Marks the next OK as an add and clears text left over from an earlier edit.
                editPosition = -1;
                editText.setText("");
                dialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each stored entry carries its own position because a set keeps no order.
        Set<String> save = prefs.getFilterMessages();
        skipSave = false;
        Iterator<String> setIt = save.iterator();
        words = new ArrayList<String>();
        Logger.log(tag, "default list size: "+ save.size());
        // Sized to the entry count; indices 0 to size-1, as onPause writes them, fill exactly one
        // slot each.
        String[] messages = new String[save.size()];
        // Entries are stored as "index|text"
        while(setIt.hasNext()){
            // Example: entries {"1|hi", "0|yo"} give messages ["yo", "hi"], whatever order the set
            // iterates in.
            StringTokenizer tokenizer=new StringTokenizer(setIt.next(), "|");
            int idx = Integer.parseInt(tokenizer.nextToken());
            messages[idx] = tokenizer.nextToken();
            Logger.log(tag, "idx: "+idx+", List: " + messages[idx]);
        }

        for(int i=0; i<messages.length; i++){
            words.add(messages[i]);
        }

        Logger.log(tag, "list size: "+ words.size());
        // The adapter and list binding are rebuilt on every resume from what prefs holds now.
        adapter = new ReplyListAdapter(this, words, true);
        filterList = (DynamicListView)findViewById(R.id.filter_list);
        filterList.setItemList(words);
        filterList.setOnItemClickListener(this);
        adapter.setItems(words);
        filterList.setAdapter(adapter);
        filterList.setChoiceMode(DynamicListView.CHOICE_MODE_SINGLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // skipSave is cleared in onResume, so each pause after a resume saves unless something
        // sets it true in between.
        if(!skipSave){
            Logger.log(tag, "list size: "+words.size());
            // The index prefix keeps the order and keeps equal texts at different positions as
            // separate set entries.
            Set<String> save = new HashSet<String>();
            for(int i=0; i<words.size(); i++){
                save.add(i + "|"+words.get(i));
                Logger.log(tag, i+"th list: "+words.get(i));
            }
            prefs.setFilterMessages(save);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopSession in onStop, so a tracking session spans the time the screen is
        // started.
        tracker.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.stopSession(this);
    }

    private void loadFont(){
        // Cached so the font asset is read only once per instance.
        if(typeface == null){
            typeface = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Medium.ttf");
        }
    }
    @Override
    public void onClick(View v) {

        Logger.log(tag, "clicked: " + v.getId());

        switch (v.getId()) {

            // Back key logs an event and closes the screen; any other id is ignored.
            case R.id.back_key:
                tracker.trackEvent("FilterSettingActivity", "Press Button", "back key Click");
                finish();
                break;

            default:
        }
    }


    @Override
    public void setContentView(int layoutResID) {
        // Inflates the layout itself, then styles the two labels, so any layout set through here
        // must contain both label ids.
        super.setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
        TextView emoji_tv = (TextView)findViewById(R.id.emoji_filter_tv);
        TextView words_tv = (TextView)findViewById(R.id.words_filter_tv);

        emoji_tv.setTypeface(typeface);
        words_tv.setTypeface(typeface);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reuses the add dialog in edit mode: the row's text is loaded and the cursor placed at
        // its end.
        editPosition = position;
        editText.setText(words.get(editPosition));
        editText.setSelection(words.get(editPosition).length());
        dialog.show();
    }
}
