/*
 * Shows the sign-up screen and routes each of its sign-up buttons (Facebook, Google, email)
 * through an end-user licence dialog before any login starts. The host context must implement
 * LoginRequest, or onAttach throws. onAttach builds the dialog once, and onCreateView binds the
 * buttons to one shared click listener, so both must run before a click. A click records the
 * chosen mode in selectedMode. The dialog's accept handler reads that mode and any cached email
 * and password, stores acceptance and the login kind in AppSettings, and calls the matching
 * LoginRequest method.
 */
package co.mirivik.app.talkey.login;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.service.AppSettings;

public class LoginStartFragment extends Fragment {
    private static final String TAG = LoginStartFragment.class.getSimpleName();

    private LoginRequest loginListener;

    /**
     * 0 means no mode chosen yet. The accept handler then matches no branch and only records
     * acceptance. The mode values 1, 2 and 3 are the same numbers later passed to
     * appSettings.setLogin.
     */
    private int selectedMode = 0;
    private int modeFacebook = 1;
    private int modeGoogle = 2;
    private int modeEmail = 3;

    private InputMethodManager inputMethodManager;

    private EditText emailField;
    private EditText passwordField;
    private String email;
    private String password;
    private AlertDialog.Builder eulaBuilder = null;
    private AlertDialog eulaDialog;

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_sign_up_with_google:
                    hideKeyboard();
                    selectedMode = modeGoogle;
                    // The dialog only asks. Login starts from its accept button, so rejecting
                    // leaves nothing started.
                    eulaDialog.show();
                    break;

                case R.id.button_sign_up_with_facebook:
                    hideKeyboard();
                    selectedMode = modeFacebook;
                    eulaDialog.show();
                    break;

                case R.id.button_sign_up_with_email:
                    // Email sign-up validates the fields before showing the dialog, and the values
                    // it caches are the ones the accept handler later sends.
                    selectedMode = modeEmail;
                    validateAndSignUp();
                    break;

                case R.id.button_show_eula:
                    showEula();
                    break;

                // Any other view given this listener is only logged. bindClickListener attaches it
                // to exactly the four ids above.
                default:
                    Logger.warn(TAG, "not handled click - " + v.getId());
            }
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for hideKeyboard, which runs outside any view callback.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // A host that is not a LoginRequest is rethrown with a message naming the context.
            loginListener = (LoginRequest) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LoginRequest");
        }

        // Captured as final so the accept listener below can write to it after onAttach returns.
        final AppSettings appSettings = new AppSettings(context);

        eulaBuilder = new AlertDialog.Builder(context, R.style.FluentytDialogStyle);
        eulaBuilder.setTitle(getResources().getString(R.string.eula_title));
        eulaBuilder.setMessage(getResources().getString(R.string.eula_content));
        eulaBuilder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Acceptance is stored before the mode check, so it is saved even when
                // selectedMode is still 0.
                appSettings.setEulaAccepted(true);
                if (selectedMode == modeFacebook) {
                    loginListener.loginWithFacebook();
                    appSettings.setLogin(1);
                } else if (selectedMode == modeGoogle) {
                    loginListener.loginWithGoogle();
                    appSettings.setLogin(2);
                } else if (selectedMode == modeEmail) {
                    // email and password are the values validateAndSignUp cached on the last email
                    // click. They are not re-read from the fields here.
                    loginListener.signUp(email, password);
                    appSettings.setLogin(3);
                }

                dialog.dismiss();
            }
        });
        eulaBuilder.setNegativeButton(getResources().getString(R.string.reject), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // One dialog instance serves every button and every show for as long as the fragment stays
        // attached.
        eulaDialog = eulaBuilder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // after onAttach above
        View v = inflater.inflate(R.layout.fragment_login_start, container, false);

        emailField = (EditText) v.findViewById(R.id.edit_email);
        passwordField = (EditText) v.findViewById(R.id.edit_password);

        // The Go action on the password field only hides the keyboard and returns true to consume
        // the action. It does not start sign-up.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;

                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        InputMethodManager im = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                        handled = true;
                    }

                    return handled;
                }
        });

        // A focused field is fully opaque, and an unfocused one is dimmed to half alpha. The
        // password field below follows the same rule.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailField.setAlpha(1.0f);
                } else {
                    emailField.setAlpha(0.5f);
                }
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordField.setAlpha(1.0f);
                } else {
                    passwordField.setAlpha(0.5f);
                }
            }
        });

        TextView eulaButton = (TextView) v.findViewById(R.id.button_show_eula);
        // The link-style underline is only applied if the layout has this view.
        if (eulaButton != null) {
            eulaButton.setPaintFlags(eulaButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        bindClickListener(v, R.id.button_show_eula);
        bindClickListener(v, R.id.button_sign_up_with_facebook);
        bindClickListener(v, R.id.button_sign_up_with_google);
        bindClickListener(v, R.id.button_sign_up_with_email);

        emailField.setSelected(false);

        return v;
    }

    /**
     * Both field windows are passed so the keyboard closes whichever field holds focus.
     */
    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
    }

    /**
     * A missing id is logged and skipped rather than throwing, so the other buttons still get
     * bound.
     */
    private void bindClickListener(View v, int id) {
        View button = v.findViewById(id);
        if (button == null) {
            Logger.error(TAG, "Invalid id " + id);
        } else {
            button.setOnClickListener(buttonClickListener);
        }
    }

    /**
     * The email is checked first, and the password only if the email passes. On failure the
     * offending field is cleared and focused and a toast is shown. Only input that passes both
     * checks reaches the dialog.
     */
    private void validateAndSignUp() {
        email = emailField.getText().toString();
        password = passwordField.getText().toString();
        if (!isEmailValid(email)) {
            emailField.setText("");
            emailField.requestFocus();
            Toast.makeText(getActivity(), "Wrong email address",
                    Toast.LENGTH_SHORT).show();
        } else if (!isPasswordValid(password)) {
            passwordField.setText("");
            passwordField.requestFocus();
            Toast.makeText(getActivity(), "Wrong password",
                    Toast.LENGTH_SHORT).show();
        } else {
            eulaDialog.show();
        }
    }

    /**
     * Any non-empty string passes: "a" is accepted and "" is rejected.
     */
    private static boolean isEmailValid(String email) {
        if (email.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same rule as the email check: only an empty string fails.
     */
    private static boolean isPasswordValid(String password) {
        if (password.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the bundled terms page in a new WebView dialog on each click. It is separate from
     * eulaDialog and records nothing in settings.
     */
    private void showEula() {
        WebView webView = new WebView(getActivity());

        webView.loadUrl("file:///android_asset/terms_of_service.html");

        new AlertDialog.Builder(getActivity(),R.style.FluentytDialogStyle)
                .setView(webView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
        .show();
    }
}
