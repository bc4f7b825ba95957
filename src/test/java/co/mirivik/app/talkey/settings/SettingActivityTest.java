package co.mirivik.app.talkey.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.service.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private AppSettings settings;

    @Before
    public void setUp() {
        settings = new AppSettings(RuntimeEnvironment.getApplication());
    }

    private SettingActivity open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean checked(SettingActivity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private static String text(SettingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithStoredValues() {
        settings.setMobileNoti(false);
        settings.setWatchNoti(true);
        settings.setNotiLocation(true);
        settings.setPrivacy(true);
        settings.setLeaveAlarm(true);
        settings.setDuration(15);
        settings.setPolite(2);
        settings.setName("Kim");
        settings.setEmail("kim@example.com");

        SettingActivity a = open();

        assertFalse(checked(a, R.id.mobile_noti_switch));
        assertTrue(checked(a, R.id.watch_noti_switch));
        assertTrue(checked(a, R.id.On_Lockscreen_switch));
        assertTrue(checked(a, R.id.private_switch));
        assertTrue(checked(a, R.id.leave_alarm_switch));
        assertEquals(a.getString(R.string.dur_15), text(a, R.id.duration_content_TV));
        assertEquals(a.getString(R.string.polite_polite), text(a, R.id.polite_content_TV));
        assertEquals("1.0", text(a, R.id.textview_version));
        assertEquals("Kim\nkim@example.com", text(a, R.id.email_account));
    }
}
