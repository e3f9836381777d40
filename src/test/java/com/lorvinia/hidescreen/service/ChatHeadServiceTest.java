package com.lorvinia.hidescreen.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.TextView;

import com.lorvinia.hidescreen.R;
import com.lorvinia.hidescreen.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import app.data.prefs.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ChatHeadService> controller;

    @Before
    public void setUp() {
        MainActivity.firstRunState = 1;
        MainActivity.serviceRunning = false;
        MainActivity.serviceButton = null;
    }

    private void start(String openMode, String hideMode) {
        SettingsStore.putString(app, "Open Mode", openMode);
        SettingsStore.putString(app, "Hide Mode", hideMode);
        controller = Robolectric.buildService(ChatHeadService.class).create().startCommand(0, 1);
        idle(0);
    }

    /** Starts the service in Button mode and taps the chat head; returns the hide overlay. */
    private View hideScreen(String openMode) {
        start(openMode, "Button");
        tap(window(R.id.chathead_img), 10, 110);
        return window(R.id.doubleClickImg);
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The overlay window that holds the view with this id, or null. */
    private static View window(int childId) {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.findViewById(childId) != null) {
                return view;
            }
        }
        return null;
    }

    /** Where the window manager has the window, as against the view's own params. */
    private static WindowManager.LayoutParams placed(View window) {
        return window.getViewRootImpl().mWindowAttributes;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle(0);
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void taps(View view, int count) {
        for (int i = 0; i < count; i++) {
            tap(view, 100, 100);
            idle(50);
        }
    }

    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    private static Point screen() {
        Point size = new Point();
        WindowManagerGlobal.getInstance().getWindowViews().get(0).getDisplay().getSize(size);
        return size;
    }

    private static int bottomMargin() {
        return (int) Math.ceil(25 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
    }

    private static TextView tutorial(View hideView) {
        ViewGroup group = (ViewGroup) hideView;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                return (TextView) group.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void chatHeadFloatsWithFirstRunTooltipAndTheOtherOverlaysHidden() {
        start("Double Click", "Button");

        View chatHead = window(R.id.chathead_img);
        assertEquals(0, placed(chatHead).x);
        assertEquals(100, placed(chatHead).y);
        TextView toolTip = chatHead.findViewById(R.id.chatHeadToolTip);
        assertEquals(app.getString(R.string.msg_tutorial_chatHeadBtn), toolTip.getText().toString());
        assertEquals(Color.WHITE, toolTip.getCurrentTextColor());
        assertEquals(R.drawable.corner, shadowOf(toolTip.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, window(R.id.doubleClickImg).getVisibility());
        assertEquals(View.GONE, window(R.id.remove_img).getVisibility());
    }

    @Test
    public void tapHidesTheScreenAndShowsTheTutorialOnlyTheFirstTime() {
        View hideView = hideScreen("Triple Click");
        assertEquals(View.VISIBLE, hideView.getVisibility());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, placed(hideView).width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, placed(hideView).height);
        assertEquals(0xFF000000, ((ColorDrawable) hideView.getBackground()).getColor());
        assertEquals(View.VISIBLE, tutorial(hideView).getVisibility());
        assertEquals(app.getString(R.string.triple_click_to_open_screen), tutorial(hideView).getText().toString());
        assertEquals(0, MainActivity.firstRunState);

        taps(hideView, 3);
        assertEquals(View.GONE, tutorial(hideView).getVisibility());
        tap(window(R.id.chathead_img), 10, 110);
        assertEquals(View.VISIBLE, hideView.getVisibility());
        assertEquals(View.GONE, hideView.findViewById(R.id.doubleClickImg).getVisibility());
        assertEquals(View.GONE, tutorial(hideView).getVisibility());
    }

    @Test
    public void slowOrMovedPressOnTheChatHeadIsNoTap() {
        start("Double Click", "Button");
        View chatHead = window(R.id.chathead_img);
        View hideView = window(R.id.doubleClickImg);

        touch(chatHead, MotionEvent.ACTION_DOWN, 10, 110);
        idle(450);
        touch(chatHead, MotionEvent.ACTION_UP, 10, 110);
        assertEquals(View.GONE, hideView.getVisibility());

        swipe(chatHead, 10, 110, 10, 122);
        assertEquals(View.GONE, hideView.getVisibility());
    }

    @Test
    public void doubleClickOpensAfterTheDoubleTapTimeoutAndAThirdTapCancelsIt() {
        View hideView = hideScreen("Double Click");
        assertEquals(app.getString(R.string.double_click_to_open_screen), tutorial(hideView).getText().toString());

        taps(hideView, 3);
        idle(ViewConfiguration.getDoubleTapTimeout());
        assertEquals(View.VISIBLE, hideView.getVisibility());

        idle(ViewConfiguration.getDoubleTapTimeout());
        taps(hideView, 2);
        assertEquals(View.VISIBLE, hideView.getVisibility());
        idle(ViewConfiguration.getDoubleTapTimeout());
        assertEquals(View.GONE, hideView.getVisibility());
    }

    @Test
    public void tripleClickOpensAtTheThirdQuickTapOnly() {
        View hideView = hideScreen("Triple Click");

        taps(hideView, 2);
        idle(ViewConfiguration.getDoubleTapTimeout());
        assertEquals(View.VISIBLE, hideView.getVisibility());

        taps(hideView, 3);
        assertEquals(View.GONE, hideView.getVisibility());
    }

    @Test
    public void pressHeldPastTheTapTimeoutRestartsTheCount() {
        View hideView = hideScreen("Triple Click");

        taps(hideView, 2);
        touch(hideView, MotionEvent.ACTION_DOWN, 100, 100);
        idle(ViewConfiguration.getTapTimeout() + 50);
        touch(hideView, MotionEvent.ACTION_UP, 100, 100);
        taps(hideView, 1);
        assertEquals(View.VISIBLE, hideView.getVisibility());
    }

    @Test
    public void swipeTopOpensOnlyOnAnUpwardSwipeLongerThanHalfTheScreen() {
        View hideView = hideScreen("Swipe Top");
        assertEquals(app.getString(R.string.swipe_to_open_screen), tutorial(hideView).getText().toString());
        int half = screen().y / 2;

        swipe(hideView, 100, 400, 100, 400 - half + 10);
        swipe(hideView, 310, 400, 10, 400 - half - 15);
        swipe(hideView, 100, 10, 100, half + 20);
        assertEquals(View.VISIBLE, hideView.getVisibility());

        swipe(hideView, 100, half + 20, 100, 10);
        assertEquals(View.GONE, hideView.getVisibility());
    }

    @Test
    public void draggedChatHeadFollowsTheFingerAndIsKeptOnScreenOnRelease() {
        start("Double Click", "Button");
        View chatHead = window(R.id.chathead_img);

        touch(chatHead, MotionEvent.ACTION_DOWN, 10, 110);
        touch(chatHead, MotionEvent.ACTION_MOVE, 60, 210);
        assertEquals(50, placed(chatHead).x);
        assertEquals(200, placed(chatHead).y);

        touch(chatHead, MotionEvent.ACTION_MOVE, 60, 5000);
        touch(chatHead, MotionEvent.ACTION_UP, 60, 5000);
        assertEquals(screen().y - bottomMargin() - chatHead.getHeight(), placed(chatHead).y);

        touch(chatHead, MotionEvent.ACTION_DOWN, 60, 500);
        touch(chatHead, MotionEvent.ACTION_UP, 60, -5000);
        assertEquals(0, placed(chatHead).y);
    }

    @Test
    public void longPressShowsTheRemoveTargetAndADropOnItStopsTheService() {
        start("Double Click", "Button");
        Button serviceButton = new Button(app);
        MainActivity.serviceButton = serviceButton;
        MainActivity.serviceRunning = true;
        View chatHead = window(R.id.chathead_img);
        View removeView = window(R.id.remove_img);
        View removeImg = removeView.findViewById(R.id.remove_img);
        int size = removeImg.getLayoutParams().width;
        Point screen = screen();

        touch(chatHead, MotionEvent.ACTION_DOWN, 10, 110);
        idle(599);
        assertEquals(View.GONE, removeView.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, removeView.getVisibility());
        assertEquals((screen.x - removeView.getWidth()) / 2, placed(removeView).x);
        assertEquals(screen.y - removeView.getHeight() - bottomMargin(), placed(removeView).y);
        touch(chatHead, MotionEvent.ACTION_UP, 10, 110);
        assertEquals(View.GONE, removeView.getVisibility());
        assertNull(shadowOf(app).getNextStoppedService());

        touch(chatHead, MotionEvent.ACTION_DOWN, 10, 110);
        idle(600);
        touch(chatHead, MotionEvent.ACTION_MOVE, screen.x / 2, screen.y - 5);
        touch(chatHead, MotionEvent.ACTION_MOVE, screen.x / 2, screen.y - 4);
        assertEquals((int) (size * 1.5), removeImg.getLayoutParams().width);
        assertEquals(placed(removeView).x + Math.abs(removeView.getWidth() - chatHead.getWidth()) / 2, placed(chatHead).x);
        touch(chatHead, MotionEvent.ACTION_UP, screen.x / 2, screen.y - 5);

        assertEquals("START", serviceButton.getText().toString());
        assertEquals(false, MainActivity.serviceRunning);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ChatHeadService.class.getName(), stopped.getComponent().getClassName());
        controller.destroy();
        idle(0);
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().isEmpty());
    }

    @Test
    public void notificationModeRunsInTheForegroundAndItsStartCommandHidesTheScreen() {
        start("Double Click", "Notification");
        assertNull(window(R.id.chathead_img));

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to open", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        View hideView = window(R.id.doubleClickImg);
        controller.withIntent(new Intent(app, ChatHeadService.class).putExtra("NOTIFICATION", true)).startCommand(0, 2);
        assertEquals(View.VISIBLE, hideView.getVisibility());
        assertEquals(View.VISIBLE, tutorial(hideView).getVisibility());
    }

    @Test
    public void rotationRecentresTheRemoveTarget() {
        start("Double Click", "Button");
        View removeView = window(R.id.remove_img);

        RuntimeEnvironment.setQualifiers("+land");
        controller.get().onConfigurationChanged(app.getResources().getConfiguration());
        idle(0);

        Point screen = screen();
        assertTrue(screen.x > screen.y);
        assertEquals((screen.x - removeView.getWidth()) / 2, placed(removeView).x);
        assertEquals(screen.y - removeView.getHeight() - bottomMargin(), placed(removeView).y);
    }
}
