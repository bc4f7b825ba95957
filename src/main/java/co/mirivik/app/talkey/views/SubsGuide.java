/*
 * Shows an upgrade screen for the extend_replies_subs subscription. On creation a
 * PurchaseCheckTask checks that product in the background and hands back a BillingHelper. That
 * helper is kept for the purchase flow and disposed in onDestroy, and the task's result code sets
 * the stored subscription flag. Pressing the upgrade button launches the purchase flow, and
 * onActivityResult passes each activity result on to the helper.
 */
package co.mirivik.app.talkey.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.billing.BillingHelper;
import co.mirivik.app.talkey.billing.IabResult;
import co.mirivik.app.talkey.billing.Purchase;
import co.mirivik.app.talkey.billing.PurchaseCheckTask;
import co.mirivik.app.talkey.logging.Logger;
import co.mirivik.app.talkey.service.AnalyticsTracker;
import co.mirivik.app.talkey.service.AppSettings;

public class SubsGuide extends AppCompatActivity implements OnClickListener
{

    private AppSettings preferences;
    private AnalyticsTracker analytics;
    /**
     * Request code given to launchPurchaseFlow; onActivityResult forwards its own parameter, not
     * this field.
     */
    private final int requestCode = 1001;
    private final String tag = SubsGuide.class.getSimpleName().toString();
    private Context context;
    BillingHelper billing;
    private TextView upgradeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subs_guide);
        // The application context is used for settings, the purchase check and toasts.
        context = getApplicationContext();

        upgradeButton = (TextView)findViewById(R.id.bt_upgrade);
        upgradeButton.setOnClickListener(this);

        findViewById(R.id.bt_clear).setOnClickListener(this);

        new PurchaseCheckTask(context, new PurchaseCheckTask.ResultCallback() {
            @Override
            public void onResult(int resultCode, BillingHelper helper)
            {
                // The helper is kept whatever the result code, so onDestroy can dispose it; codes
                // other than 1 and 0 change neither the button nor the setting.
                billing = helper;

                // 1: already purchased, 0: not purchased yet
                if(resultCode == 1)
                {
                    Logger.log(tag, "purchased");
                    upgradeButton.setText(getString(R.string.thx));
                    preferences.setUpSubs(true);
                }
                else if(resultCode == 0)
                {
                    Logger.log(tag, "not yet");
                    preferences.setUpSubs(false);
                }
            }
        }).execute(new String[]{"extend_replies_subs"});

        analytics = new AnalyticsTracker(getApplication());
        analytics.trackScreen("SubsGuide");
        preferences = new AppSettings(context);
        analytics.trackEvent("Subsguide", "see the page", "welcome");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The analytics session started here is stopped in onDestroy.
        analytics.startSession(this);
    }

    protected void onDestroy()
    {
        super.onDestroy();

        if(billing != null)
            billing.dispose();
        analytics.stopSession(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.log(tag, "onResult");
        // Each result is passed on unchanged, with its own request code, to the helper from the
        // purchase check.
        billing.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.bt_clear:
                finish();
                break;

            case R.id.bt_upgrade:
                analytics.trackEvent("Subsguide", "Press Button", "upgrade");

                BillingHelper.PurchaseFinishedListener listener = new BillingHelper.PurchaseFinishedListener() {
                    public void onPurchaseFinished(IabResult result, Purchase purchase)
                    {
                        Logger.log(tag, "purchase finished");
                        // Success needs both isSuccess and a response of 0; otherwise the button
                        // text and the setting stay as they were and only a fail event is tracked.
                        if (result.isSuccess() && result.getResponse() == 0)
                        {
                            // A duration of 1 is Toast.LENGTH_LONG.
                            Toast.makeText(context, getString(R.string.purchase_up_succ), 1).show();
                            upgradeButton.setText(getString(R.string.thx));
                            preferences.setUpSubs(true);
                            analytics.trackEvent("Subsguide", "payment", "complete");
                        }
                        else
                        {
                            analytics.trackEvent("Subsguide", "payment", "fail");
                        }
                    }
                };

                // Starts the purchase for the same product ID the check used, under request code
                // 1001.
                billing.launchPurchaseFlow(this, "extend_replies_subs", requestCode, listener);
        }
    }
}
