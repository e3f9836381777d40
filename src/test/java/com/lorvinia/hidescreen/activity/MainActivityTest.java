package com.lorvinia.hidescreen.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Spinner;

import com.lorvinia.hidescreen.R;
import com.lorvinia.hidescreen.service.ChatHeadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

import app.data.prefs.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MainActivity.serviceRunning = false;
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int background(Button button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void startAndStopTheServiceFromTheButton() {
        MainActivity activity = launch();
        Button button = activity.findViewById(R.id.service_btn);
        assertEquals("START", button.getText().toString());
        assertEquals(R.drawable.service_start_btn, background(button));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        button.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), started.getComponent().getClassName());
        assertTrue(MainActivity.serviceRunning);
        assertEquals("STOP", button.getText().toString());
        assertEquals(R.drawable.service_stop_btn, background(button));

        Button reopened = launch().findViewById(R.id.service_btn);
        assertEquals("STOP", reopened.getText().toString());

        reopened.performClick();
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(MainActivity.serviceRunning);
        assertEquals("START", reopened.getText().toString());
        assertEquals(R.drawable.service_start_btn, background(reopened));
    }

    @Test
    public void startWithoutOverlayPermissionOpensThePermissionScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch();

        activity.findViewById(R.id.service_btn).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(MainActivity.serviceRunning);
        assertEquals("START", ((Button) activity.findViewById(R.id.service_btn)).getText().toString());
    }

    @Test
    public void chosenModesAreStoredShownAndReadByTheNextService() {
        MainActivity activity = launch();
        Spinner openMode = activity.findViewById(R.id.open_mode_spinner);
        Spinner hideMode = activity.findViewById(R.id.hide_mode_spinner);
        assertEquals("Double Click", openMode.getSelectedItem());
        assertEquals("Button", hideMode.getSelectedItem());

        openMode.setSelection(2);
        hideMode.setSelection(1);
        shadowOf(getMainLooper()).idle();
        assertEquals("Swipe Top", SettingsStore.getString(app, "Open Mode", null));
        assertEquals("Notification", SettingsStore.getString(app, "Hide Mode", null));

        MainActivity reopened = launch();
        assertEquals("Swipe Top", ((Spinner) reopened.findViewById(R.id.open_mode_spinner)).getSelectedItem());
        assertEquals("Notification", ((Spinner) reopened.findViewById(R.id.hide_mode_spinner)).getSelectedItem());

        ServiceController<ChatHeadService> service = Robolectric.buildService(ChatHeadService.class).create();
        assertEquals(113, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    @Test
    public void notificationTapIsHandedOnToTheService() {
        SettingsStore.putString(app, "Hide Mode", "Notification");
        ChatHeadService service = Robolectric.buildService(ChatHeadService.class).create().get();
        Intent tapped = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("NOTIFICATION"));
        assertTrue(activity.isFinishing());
    }
}
