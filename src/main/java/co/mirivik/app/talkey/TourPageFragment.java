/*
 * One fragment class serves every tour page and the main page. newInstance stores a layout id
 * array and an index; onCreateView inflates the layout at that index and wires it according to
 * which layout it is. Button clicks go to the host MainActivity, which onAttach requires, and the
 * fonts are loaded from assets only on pages that use them. The main page shows a time-saved
 * figure derived from the reply count in AppSettings. The logging consent page turns part of its
 * text into a link that opens the privacy policy in WebViewActivity.
 */
package co.mirivik.app.talkey;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.service.AppSettings;
import co.mirivik.app.talkey.settings.WebViewActivity;

import java.util.Locale;

public class TourPageFragment extends Fragment {
    private int pageIndex;
    private int[] layoutIds;
    /**
     * The host, cast in onAttach. It is the click listener for every button wired here.
     */
    private MainActivity activity;
    private Typeface typefaceMediumItalic;
    private Typeface typefaceBlack;
    private Typeface typefaceMedium;
    private Typeface typefaceRegular = null;
    private AppSettings settings;

    /**
     * The whole id array goes into each fragment's arguments, so the system can recreate the
     * fragment from its arguments alone. index must lie within the array, or onCreateView throws
     * ArrayIndexOutOfBoundsException.
     */
    public static TourPageFragment newInstance(int[] layoutIds, int index) {
        TourPageFragment pageFragment = new TourPageFragment();
        Bundle bundle = new Bundle();
        bundle.putIntArray("layout_ids", layoutIds);
        bundle.putInt("page", index);
        pageFragment.setArguments(bundle);

        return pageFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any host other than MainActivity fails here, before a view is built, rather than
            // later at setOnClickListener.
            activity = (MainActivity) context;
            settings = new AppSettings(context);

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must be NotiActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are present only when the fragment was made through newInstance.
        if (getArguments() == null)
            throw new IllegalStateException("No page number");

        layoutIds = getArguments().getIntArray("layout_ids");
        pageIndex = getArguments().getInt("page");

        View view = null;

        view = inflater.inflate(layoutIds[pageIndex], container, false);

        // Layout ids not listed here return their inflated view with no extra wiring.
        switch (layoutIds[pageIndex]) {
            case R.layout.tour_page_4:
                loadTypefaces();
                view.findViewById(R.id.bt_sample).setOnClickListener(activity);
                view.findViewById(R.id.bt_main).setOnClickListener(activity);
                TextView buttonText = (TextView) view.findViewById(R.id.send_sample);
                SpannableString spanString = new SpannableString(getResources().getString(R.string.tour_bt_text));
                // Underlines the whole label, from 0 to its length.
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                buttonText.setText(spanString);

                // The match is exact on language and country: ko_KR swaps in the Korean gesture
                // images, while plain ko or another region keeps the default images.
                if (Locale.getDefault().toString().equals("ko_KR")) {
                    ((ImageView) view.findViewById(R.id.Imageview_Guide)).setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.gesture_headsup_kor));
                    ((ImageView) view.findViewById(R.id.Imageview_Guide_aireply)).setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.gesture_air_kor));
                }

                break;
            case R.layout.tour_noti_access:
                loadTypefaces();
                ((TextView) view.findViewById(R.id.bt_skip)).setTypeface(typefaceMedium);
                ((TextView) view.findViewById(R.id.bt_enable)).setTypeface(typefaceMedium);
                view.findViewById(R.id.bt_skip).setOnClickListener(activity);
                view.findViewById(R.id.bt_enable).setOnClickListener(activity);
                break;
            case R.layout.tour_wear_install:
                loadTypefaces();
                ((TextView) view.findViewById(R.id.bt_wear_skip)).setTypeface(typefaceMedium);
                ((TextView) view.findViewById(R.id.bt_wear_install)).setTypeface(typefaceMedium);
                view.findViewById(R.id.bt_wear_skip).setOnClickListener(activity);
                view.findViewById(R.id.bt_wear_install).setOnClickListener(activity);
                ((TextView) view.findViewById(R.id.tv_wear_detail)).setText(Html.fromHtml(getString(R.string.install_wear_explain)));
                ((TextView) view.findViewById(R.id.tv_wear_more)).setText(Html.fromHtml(getString(R.string.install_wear_explain_more)));
                break;
            case R.layout.fragment_main:

                TextView titleTv = (TextView) view.findViewById(R.id.talkey_main_title);
                TextView subtitleTv = (TextView) view.findViewById(R.id.once_you_take_a_tour);

                loadTypefaces();
                titleTv.setOnClickListener(activity);
                subtitleTv.setOnClickListener(activity);

                view.findViewById(R.id.textview_take_a_tour).setOnClickListener(activity);
                view.findViewById(R.id.textview_setting).setOnClickListener(activity);
                view.findViewById(R.id.trouble_layout).setOnClickListener(activity);

                titleTv.setTypeface(typefaceBlack);
                subtitleTv.setTypeface(typefaceRegular);
                ((TextView) view.findViewById(R.id.textview_take_a_tour)).setTypeface(typefaceMedium);
                ((TextView) view.findViewById(R.id.textview_setting)).setTypeface(typefaceMedium);
                ((TextView) view.findViewById(R.id.tv_trouble)).setTypeface(typefaceRegular);
                // A quarter of the reply count, rounded up. For example, 10 replies give 2.5,
                // shown as 3, and 0 replies give 0. The result replaces the literal /num in the
                // save_time string.
                int second = (int) Math.ceil(0.25F * settings.getReplyCount());
                Logger.log("TAG", "sent count: " + settings.getReplyCount());
                ((TextView) view.findViewById(R.id.save_time_tv)).setText(getResources().getString(R.string.save_time).replace("/num", "" + second));

                TextView troubleText = (TextView) view.findViewById(R.id.tv_trouble);
                // OR-ing in the underline flag keeps the paint flags that are already set.
                troubleText.setPaintFlags(troubleText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                break;
            case R.layout.tour_agree_logging:
                loadTypefaces();
                ((TextView) view.findViewById(R.id.bt_next)).setTypeface(typefaceMedium);
                view.findViewById(R.id.bt_next).setOnClickListener(activity);

                SpannableString agreeMoreString = new SpannableString(getResources().getString(R.string.agree_more));
                // When the linked part is tapped, it opens WebViewActivity with the privacy_policy
                // action.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                        Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.setAction("privacy_policy");
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(getResources().getColor(R.color.progress_bar_blue));
                    }
                };

                Logger.log("tag", "language: " + Locale.getDefault().toString());

                // The link sits at a different position in the Korean text
                if (Locale.getDefault().toString().equals("ko_KR")) {
                    // The spans are fixed character ranges into agree_more, 0 to 11 for ko_KR and
                    // 8 to 23 otherwise, so they must follow any change to that text. setSpan
                    // throws if the end lies past the string's length.
                    agreeMoreString.setSpan(clickableSpan, 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    agreeMoreString.setSpan(clickableSpan, 8, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                TextView moreText = (TextView) view.findViewById(R.id.agree_more);
                moreText.setText(agreeMoreString);

                // LinkMovementMethod is what lets the ClickableSpan receive taps. Without it the
                // text would only look like a link.
                moreText.setMovementMethod(LinkMovementMethod.getInstance());
                // Colour shown while the link is pressed.
                moreText.setHighlightColor(ContextCompat.getColor(activity, R.color.progress_bar_blue));
            default:
                break;
        }
        return view;
    }

    /**
     * Each of the four fonts is created only while still null, so repeated calls load each font
     * once per fragment. It is called only from onCreateView, while getActivity() is attached.
     */
    private void loadTypefaces() {

        if (typefaceMediumItalic == null) {
            typefaceMediumItalic = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-MediumItalic.ttf");
        }

        if (typefaceBlack == null) {
            typefaceBlack = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Black.ttf");
        }

        if (typefaceMedium == null) {
            typefaceMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        }

        if (typefaceRegular == null) {
            typefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        }
    }
}
