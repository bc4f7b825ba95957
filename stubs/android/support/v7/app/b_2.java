package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

/**
 * Short name of the served AlertDialog (support 28.0.0); a_2 is its Builder. The builder fills the
 * served AlertController's params and applies them to a b_2, as the served builder does.
 */
public class b_2 extends AlertDialog {

    protected b_2(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Builder: a(title), b(message), b(View) view, a(boolean) cancelable, a(text, l) positive,
     * b(text, l) negative, a(items, l) items, a(OnCancelListener), b() create, c() show.
     */
    public static class a_2 {
        private final AlertController.AlertParams P;
        private final int theme;

        public a_2(Context context, int themeResId) {
            P = new AlertController.AlertParams(new ContextThemeWrapper(context, resolveDialogTheme(context, themeResId)));
            theme = themeResId;
        }

        public a_2 a(int titleId) {
            P.mTitle = P.mContext.getText(titleId);
            return this;
        }

        public a_2 a(CharSequence title) {
            P.mTitle = title;
            return this;
        }

        public a_2 b(CharSequence message) {
            P.mMessage = message;
            return this;
        }

        public a_2 b(View view) {
            P.mView = view;
            P.mViewLayoutResId = 0;
            P.mViewSpacingSpecified = false;
            return this;
        }

        public a_2 a(boolean cancelable) {
            P.mCancelable = cancelable;
            return this;
        }

        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            return a(P.mContext.getText(textId), listener);
        }

        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            P.mPositiveButtonText = text;
            P.mPositiveButtonListener = listener;
            return this;
        }

        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            return b(P.mContext.getText(textId), listener);
        }

        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            P.mNegativeButtonText = text;
            P.mNegativeButtonListener = listener;
            return this;
        }

        public a_2 a(CharSequence[] items, DialogInterface.OnClickListener listener) {
            P.mItems = items;
            P.mOnClickListener = listener;
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            P.mOnCancelListener = listener;
            return this;
        }

        /** create */
        public b_2 b() {
            final b_2 dialog = new b_2(P.mContext, theme);
            P.apply(dialog.mAlert);
            dialog.setCancelable(P.mCancelable);
            if (P.mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(P.mOnCancelListener);
            return dialog;
        }

        /** show */
        public b_2 c() {
            final b_2 dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
