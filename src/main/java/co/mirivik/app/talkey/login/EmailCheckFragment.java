/*
 * Shows the address a sign-up was sent to and lets the user either sign in with the same
 * credentials or repeat the sign-up. The email and password come in the fragment arguments set by
 * newInstance and are read in onCreateView. They are then forwarded to the hosting activity
 * through the LoginRequest that onAttach gets by casting the context.
 */
package co.mirivik.app.talkey.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mirivik.app.talkey.R;

public class EmailCheckFragment extends Fragment {

    private static final String TAG = EmailCheckFragment.class.getSimpleName();

    private String email;
    private String password;

    private LoginRequest loginRequest;
    private TextView sentEmailView;

    /**
     * Use this factory instead of the constructor: onCreateView throws IllegalStateException when
     * the arguments Bundle is absent, so a fragment built any other way fails on first display.
     */
    public static EmailCheckFragment newInstance(String email, String password) {
        EmailCheckFragment fragment = new EmailCheckFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("password", password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement LoginRequest; a failed cast is rethrown with the
            // context in the message, so the wrong host shows in the error.
            this.loginRequest = (LoginRequest) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LoginRequest");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_email, container, false);

        sentEmailView = (TextView) rootView.findViewById(R.id.text_sent_email);

        Bundle args = getArguments();

        if(args != null) {
            this.email = args.getString("email");
            this.password = args.getString("password");
        }
        else {
            throw new IllegalStateException("Email check must have email/password");
        }

        bindClickListener(rootView, R.id.button_ok_sign_up);
        bindClickListener(rootView, R.id.button_send_email_again);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The address is set here and not in onCreateView, so it is applied again each time the
        // fragment starts.
        sentEmailView.setText(email);
    }

    /**
     * Throws when the id is not in the inflated layout, so a layout missing either button fails at
     * creation and does not silently lose that action.
     */
    private void bindClickListener(View rootView, int buttonId) {
        View button = rootView.findViewById(buttonId);

        if(button != null) {
            button.setOnClickListener(clickListener);
        }
        else {
            throw new IllegalStateException("Invalid id "+ buttonId);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_ok_sign_up:
                    // The OK button signs in with the credentials from the arguments; the
                    // send-again button repeats the sign-up with the same pair.
                    loginRequest.signIn(email, password);
                    break;
                case R.id.button_send_email_again:
                    loginRequest.signUp(email, password);
                    break;
                default:
                    co.mirivik.app.talkey.logging.Logger.warn(TAG, "not handled click - " + v.getId());
                    break;
            }
        }
    };
}
