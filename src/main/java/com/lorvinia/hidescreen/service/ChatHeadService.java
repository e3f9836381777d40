/*
 * Shows a screen-covering overlay and the floating controls that open and close it. onCreate
 * builds up to three overlay windows: a draggable button (or a foreground notification instead), a
 * full-screen hide view that starts GONE, and a remove target that starts GONE. A quick tap on the
 * button, or a start intent carrying the "NOTIFICATION" extra, calls toggleHideScreen, which makes
 * the hide view visible. The hide view goes away again on the gesture picked by the "Open Mode"
 * setting. Long-pressing the button and dragging it into the bottom-centre remove zone stops the
 * service. The static isServiceRunning flag and MainActivity.firstRunState are shared with the
 * rest of the app.
 */
package com.lorvinia.hidescreen.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvinia.hidescreen.R;
import com.lorvinia.hidescreen.activity.MainActivity;
import com.three.lib.vu.DebugLog;

import app.data.prefs.SettingsStore;

import four.gesture.lib.vu.SwipeGestureListener;

import two.lib.vu.NotificationHelper;

import unnamed.TutorialOverlay;

public class ChatHeadService extends Service {

    /**
     * Static so other classes can read it; toggleHideScreen sets it true when the hide view is
     * shown, and each gesture that hides the view sets it back to false.
     */
    public static boolean isServiceRunning = false;
    /**
     * On ACTION_DOWN these four hold the finger's raw position and the button window's position; a
     * move adds the finger delta to the window start, e.g. down at (200,500) with the window at
     * (0,100), then a move to (260,540) puts the window at (60,140).
     */
    private int initialTouchX;
    private int initialTouchY;
    private int initialX;
    private int initialY;
    private RelativeLayout chatHeadView;
    private WindowManager windowManager;
    private Context context;
    private RelativeLayout removeView;
    private ImageView removeImg;
    private ImageView chatHeadImg;
    private TextView chatHeadToolTip;
    private ImageView doubleClickImg;
    /**
     * The same id is passed to the notification builder and to startForeground, so both refer to
     * one notification.
     */
    private int notificationId = 113;
    /**
     * The 100 is only a starting value: onCreate replaces it with half the display height before
     * addHideView hands it to the swipe listener.
     */
    private int swipeThreshold = 100;
    private boolean isHidden = false;

    /**
     * Filled in place by updateScreenSize, which runs from addChatHead and on configuration
     * changes; the drag clamping and remove-zone maths read it.
     */
    private Point screenSize = new Point();

    private RelativeLayout hideView;
    private TutorialOverlay   tutorialTooltip;

    /**
     * Counts quick taps on the hide view and hides it after two or three taps, depending on the
     * "Open Mode" setting.
     */
    class HideViewTouchListener implements View.OnTouchListener {
        /**
         * Holds the delayed double-tap action so that a later ACTION_UP can cancel it.
         */
        Handler handler = new Handler();
        long lastTapTime = 0;
        int tapCount = 0;
        long downTime = 0;
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            DebugLog.log("ChatHeadService", "HideView Click");
            // The mode is read again on each touch event, and the final value is captured for the
            // delayed runnable.
            final String openMode = SettingsStore.getString(getApplicationContext(), "Open Mode", "Double Click");

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    // Clearing the pending double-tap action on every release lets a third quick
                    // tap cancel it, so triple-tap mode never sees the double-tap branch fire
                    // first.
                    handler.removeCallbacksAndMessages(null);

                    if ((System.currentTimeMillis() - downTime) > ViewConfiguration.getTapTimeout()) {
                        // it was not a tap
                        tapCount = 0;
                        lastTapTime = 0;
                        break;
                    }

                    // A tap continues the sequence only if it comes within the double-tap timeout
                    // of the previous tap's release; with a 300 ms timeout, releases at 0, 150 and
                    // 280 ms give counts 1, 2 and 3.
                    if (tapCount > 0) {
                        if ((System.currentTimeMillis() - lastTapTime) < ViewConfiguration.getDoubleTapTimeout()) {
                            tapCount += 1;
                        } else {
                            tapCount = 1;
                        }
                    } else {
                        tapCount = 1;
                    }

                    lastTapTime = System.currentTimeMillis();

                    // Triple tap acts at once because nothing can follow it; tapCount is not reset
                    // here, so a fourth quick tap counts as 4 and matches neither branch.
                    if (tapCount == 3) {
                        Log.e("Triple","Triple tap");
                        if (openMode.equals("Triple Click")) {
                            onScreenHidden();
                            isServiceRunning = false;
                            hideView.setVisibility(View.GONE);

                            // The tutorial tooltip is dismissed here only once the first-run
                            // tutorial has already been shown (state 0).
                            if (MainActivity.firstRunState == 0) {
                                tutorialTooltip.dismiss();
                            }
                        }
                    } else if (tapCount == 2) {
                        // The double-tap action waits one double-tap timeout, so a third tap can
                        // still cancel it through removeCallbacksAndMessages.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("Double","Double tap");
                                if (openMode.equals("Double Click")) {
                                    onScreenHidden();
                                    isServiceRunning = false;
                                    hideView.setVisibility(View.GONE);

                                    if (MainActivity.firstRunState == 0) {
                                        tutorialTooltip.dismiss();
                                    }
                                }
                            }
                        }, ViewConfiguration.getDoubleTapTimeout());
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Used in place of the floating button when "Hide Mode" is not "Button". The notification
     * opens MainActivity, and startForeground keeps the service in the foreground.
     */
    private void showForegroundNotification() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        Notification notification = NotificationHelper.buildNotification(notificationId, getResources().getString(R.string.app_name), "Tap to open", intent, getApplicationContext());

        startForeground(notificationId, notification);
    }

    private void addHideView(final Context context) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        hideView = (RelativeLayout)inflater.inflate(R.layout.hide_view, null);
        WindowManager.LayoutParams params;
        // Before Android O the full-screen cover uses TYPE_SYSTEM_ERROR; from O on, overlays must
        // use TYPE_APPLICATION_OVERLAY. FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        }

        // The listener is chosen once, when the view is created. In "Swipe Top" mode an upward
        // swipe longer than swipeThreshold hides the view; the other three directions only log and
        // consume the gesture.
        if (SettingsStore.getString(getApplicationContext(), "Open Mode", "Double Click").equals("Swipe Top")) {
            hideView.setOnTouchListener(new SwipeGestureListener(swipeThreshold) {
                @Override
                public boolean onSwipeTop() {
                    Log.e("Gesture", "top");
                    onScreenHidden();
                    isServiceRunning = false;
                    hideView.setVisibility(View.GONE);
                    if (MainActivity.firstRunState == 0) {
                        tutorialTooltip.dismiss();
                    }
                    return true;
                }

                @Override
                public boolean onSwipeRight() {
                    Log.e("Gesture", "right");
                    return true;
                }

                @Override
                public boolean onSwipeLeft() {
                    Log.e("Gesture", "left");
                    return true;
                }

                @Override
                public boolean onSwipeBottom() {
                    Log.e("Gesture", "botton");
                    return true;
                }
            });
        } else {
            hideView.setOnTouchListener(new HideViewTouchListener());
        }

        // The cover is added to the window manager hidden; toggleHideScreen is what makes it
        // visible.
        isServiceRunning = false;
        hideView.setVisibility(View.GONE);
        windowManager.addView(hideView, params);
    }

    /**
     * Inflates the floating button, sets its tutorial text on first run, and measures the screen
     * before adding the window, because the touch listener's clamping needs screenSize.
     */
    private void addChatHead() {
        WindowManager.LayoutParams params;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        chatHeadView = (RelativeLayout) inflater.inflate(R.layout.chathead, null);
        chatHeadImg = chatHeadView.findViewById(R.id.chathead_img);

        chatHeadImg.setImageDrawable(getDrawable(R.mipmap.ic_lock));

        chatHeadToolTip = chatHeadView.findViewById(R.id.chatHeadToolTip);

        if (MainActivity.firstRunState == 1) {
            chatHeadToolTip.setText(R.string.msg_tutorial_chatHeadBtn);
            chatHeadToolTip.setBackground(getDrawable(R.drawable.corner));
            chatHeadToolTip.setTextColor(Color.WHITE);
        }

        updateScreenSize();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }
        // TOP|LEFT gravity makes params.x and params.y offsets from the top-left corner, the same
        // frame as getRawX/getRawY, which the drag maths relies on.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;
        windowManager.addView(chatHeadView, params);

        chatHeadView.setOnTouchListener(new ChatHeadTouchListener());

    }

    /**
     * Adds the remove target as a hidden window; its position is set later, when a long press
     * shows it.
     */
    private void addRemoveView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        removeView = (RelativeLayout) inflater.inflate(R.layout.remove, null);

        WindowManager.LayoutParams params;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;

        removeView.setVisibility(View.GONE);
        removeImg = removeView.findViewById(R.id.remove_img);
        windowManager.addView(removeView, params);
    }

    /**
     * Order matters here: windowManager must be set before any window is added, swipeThreshold
     * before addHideView reads it, and hideView before setupTooltip looks up its image.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.log("ChatHeadService", "ChatHeadService.onCreate()");

        context = getApplicationContext();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Threshold is half the display height, e.g. 960 px on a 1920 px tall display, so a swipe
        // must cover about half the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            swipeThreshold = size.y / 2;
        } else {
            swipeThreshold = windowManager.getDefaultDisplay().getHeight() / 2;
        }

        Log.e("SWIPE_THRESHOLD", "" + swipeThreshold);

        // Default is "Button"; any other stored value uses the foreground notification instead of
        // the floating button.
        if (SettingsStore.getString(getApplicationContext(), "Hide Mode", "Button").equals("Button")) {
            addChatHead();
        } else {
            showForegroundNotification();
        }

        addHideView(getApplicationContext());
        addRemoveView();

        setupTooltip();

    }


    /**
     * Writes into the shared screenSize instance instead of replacing it.
     */
    private void updateScreenSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowManager.getDefaultDisplay().getSize(screenSize);
        } else {
            screenSize.set(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
        }
    }

    /**
     * Handles drag, quick tap and long-press removal for the floating button window.
     */
    class ChatHeadTouchListener implements View.OnTouchListener {
        Handler handler = new Handler();

        /**
         * Posted 600 ms after ACTION_DOWN and removed on ACTION_UP, so it runs only if the finger
         * stays down that long.
         */
        Runnable longPressRunnable = new LongPressRunnable();

        boolean longPressed = false;
        boolean inRemoveZone = false;
        int originalWidth = 0, originalHeight = 0;
        long pressTime = 0l;
        long releaseTime = 0l;

        public boolean onTouch(View v, MotionEvent event) {
            // This LayoutParams object is changed in place and then pushed back with
            // updateViewLayout.
            WindowManager.LayoutParams chatHeadLp = (WindowManager.LayoutParams) chatHeadView.getLayoutParams();
            int x_cord = (int) event.getRawX();
            int y_cord = (int) event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The first-run tooltip text on the button is hidden as soon as the button is
                    // touched.
                    chatHeadToolTip.setVisibility(View.GONE);
                    pressTime = System.currentTimeMillis();
                    handler.postDelayed(longPressRunnable, 600);
                    // Saves the remove image's normal size so it can be restored after the zone
                    // enlarges it.
                    originalWidth = removeImg.getLayoutParams().width;
                    originalHeight = removeImg.getLayoutParams().height;
                    initialTouchX = x_cord;
                    initialTouchY = y_cord;
                    initialX = chatHeadLp.x;
                    initialY = chatHeadLp.y;
                    break;
                case MotionEvent.ACTION_UP:
                    longPressed = false;
                    removeView.setVisibility(View.GONE);
                    removeImg.getLayoutParams().height = originalHeight;
                    removeImg.getLayoutParams().width = originalWidth;
                    handler.removeCallbacks(longPressRunnable);

                    // A release counts as a tap only if the finger moved under 12 px on each axis
                    // and was down under 400 ms, e.g. 5 px of movement over 200 ms toggles the
                    // cover.
                    if (!inRemoveZone) {
                        int yDiff = y_cord - initialTouchY;
                        if (Math.abs(x_cord - initialTouchX) < 12 && Math.abs(yDiff) < 12) {
                            releaseTime = System.currentTimeMillis();
                            if (releaseTime - pressTime < 400) {
                                toggleHideScreen();
                            }
                        }
                        // On release only the vertical position is clamped; x keeps the value from
                        // the last move.
                        int newY = initialY + yDiff;

                        int bottomMargin = getBottomMarginPx();

                        // Keeps the button between the top edge and a bottom margin, e.g. screen
                        // 1920, button 150, margin 75 gives a y range of 0 to 1695.
                        if (newY < 0) {
                            newY = 0;
                        } else if (newY + chatHeadView.getHeight() + bottomMargin > screenSize.y) {
                            newY = screenSize.y - (bottomMargin + chatHeadView.getHeight());
                        }
                        chatHeadLp.y = newY;
                        windowManager.updateViewLayout(chatHeadView, chatHeadLp);

                        inRemoveZone = false;
                    } else {
                        // Resets MainActivity's start button if it exists, then stops the service;
                        // onDestroy then removes the overlay windows.
                        if (MainActivity.serviceButton != null) {
                            MainActivity.serviceRunning = false;
                            MainActivity.serviceButton.setBackgroundResource(R.drawable.service_start_btn);
                            MainActivity.serviceButton.setText("START");
                        }
                        stopService(new Intent(ChatHeadService.this, ChatHeadService.class));
                        inRemoveZone = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:

                    // Without a long press, the button simply follows the finger.
                    int x = initialX + (x_cord - initialTouchX);
                    int y = initialY + (y_cord - initialTouchY);

                    if (longPressed) {

                        // The remove zone is centered horizontally at the bottom of the screen
                        int removeAreaRightGap = (int) (originalWidth * 1.5);
                        // With an original width of 100 on a 1080 px wide screen, the zone spans x
                        // 390 to 690; with a height of 100 on a 1920 px screen, it starts at y
                        // 1770.
                        int removeRightX = (screenSize.x / 2) + removeAreaRightGap;

                        int removeAreaTopGap = (int) (originalHeight * 1.5);
                        int removeLeftX = (screenSize.x / 2) - removeAreaRightGap;

                        int removeAreaBottomY = screenSize.y - removeAreaTopGap;

                        // Outside the zone, the remove image goes back to its normal size and is
                        // re-centred at the bottom.
                        if (x_cord < removeLeftX || x_cord > removeRightX || y_cord < removeAreaBottomY) {

                            inRemoveZone = false;

                            removeImg.getLayoutParams().height = originalHeight;
                            removeImg.getLayoutParams().width = originalWidth;

                            WindowManager.LayoutParams rlp = (WindowManager.LayoutParams) removeView.getLayoutParams();

                            int removeXPos = (screenSize.x - removeView.getWidth()) / 2;
                            int removeYPos = screenSize.y - (removeView.getHeight() + getBottomMarginPx());
                            rlp.x = removeXPos;
                            rlp.y = removeYPos;

                            windowManager.updateViewLayout(removeView, rlp);
                        } else {
                            // Stays true until release, which then stops the service instead of
                            // dropping the button.
                            inRemoveZone = true;

                            int removeXPos = (int) ((screenSize.x - (originalHeight * 1.5)) / 2);
                            int removeYPos = (int) (screenSize.y - ((originalWidth * 1.5) + getBottomMarginPx()));

                            // Enlarges and repositions the remove view only on entering the zone;
                            // later moves inside it skip this because the height is already
                            // changed.
                            if (removeImg.getLayoutParams().height == originalHeight) {
                                removeImg.getLayoutParams().height = (int) (originalHeight * 1.5);
                                removeImg.getLayoutParams().width = (int) (originalWidth * 1.5);

                                WindowManager.LayoutParams rlp = (WindowManager.LayoutParams) removeView.getLayoutParams();
                                rlp.x = removeXPos;
                                rlp.y = removeYPos;

                                windowManager.updateViewLayout(removeView, rlp);
                            }

                            // Centres the head on the remove view.
                            int chatHeadXPos = Math.abs(removeView.getWidth() - chatHeadView.getWidth()) / 2 + removeXPos;
                            int chatHeadYPos = Math.abs(removeView.getHeight() - chatHeadView.getHeight()) / 2 + removeYPos;

                            chatHeadLp.x = chatHeadXPos;
                            chatHeadLp.y = chatHeadYPos;
                            windowManager.updateViewLayout(chatHeadView, chatHeadLp);
                            // Leaving the switch here skips the follow-the-finger update below, so
                            // the button stays snapped onto the remove view.
                            break;
                        }

                    }
                    chatHeadLp.x = x;
                    chatHeadLp.y = y;
                    windowManager.updateViewLayout(chatHeadView, chatHeadLp);
                    break;
                default:
                    DebugLog.log("ChatHeadService", "chatheadView.setOnTouchListener  -> event.getAction() : default");
                    break;
            }
            // Consuming every event keeps MOVE and UP events coming to this listener.
            return true;
        }

        /**
         * Marks the gesture as a long press so moves start testing the remove zone, and shows and
         * centres the remove view.
         */
        class LongPressRunnable implements Runnable {
            @Override
            public void run() {
                DebugLog.log("ChatHeadService", "Service running");
                longPressed = true;
                removeView.setVisibility(View.VISIBLE);

                updateRemovePosition();
            }
        }
    }

    /**
     * Anchors the tutorial overlay to an image inside hideView, so it must run after addHideView;
     * the text matches the chosen open mode.
     */
    private void setupTooltip() {
        doubleClickImg = hideView.findViewById(R.id.doubleClickImg);
        String openMode = SettingsStore.getString(getApplicationContext(), "Open Mode", "Double Click");

        if (openMode.equals("Double Click")) {
            // A tooltip is built only for these three modes; for any other value tutorialTooltip
            // stays null.
            tutorialTooltip = new TutorialOverlay.Builder(doubleClickImg)
                    .setText(R.string.double_click_to_open_screen)
                    .setTextColor(Color.WHITE)
                    .setCornerRadius(50.0F)
                    .build();
        }

        if (openMode.equals("Triple Click")) {
            tutorialTooltip = new TutorialOverlay.Builder(doubleClickImg)
                    .setText(R.string.triple_click_to_open_screen)
                    .setTextColor(Color.WHITE)
                    .setCornerRadius(50.0F)
                    .build();
        }

        if (openMode.equals("Swipe Top")) {
            tutorialTooltip = new TutorialOverlay.Builder(doubleClickImg)
                    .setText(R.string.swipe_to_open_screen)
                    .setTextColor(Color.WHITE)
                    .setCornerRadius(50.0F)
                    .build();
        }
    }

    /**
     * Converts 25 dp to pixels and rounds up, e.g. density 2.75 gives 68.75, returned as 69.
     */
    private int getBottomMarginPx() {

        float scale = context.getResources().getDisplayMetrics().density;
        return (int) Math.ceil(25 * scale);

    }

    /**
     * With START_STICKY the system may restart the service with a null intent, which is why the
     * intent is checked before reading its extra.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("ChatHeadService", "onStartCommand");
        if (intent != null) {
            if (intent.hasExtra("NOTIFICATION")) {
                toggleHideScreen();
            }
        }

        return START_STICKY;
    }

    /**
     * On first run it shows the tutorial and sets firstRunState to 0; on later calls it hides the
     * hint image and dismisses the tutorial. In both cases the cover ends up visible and
     * isServiceRunning is true.
     */
    private void toggleHideScreen() {
        if (MainActivity.firstRunState == 1) {
            tutorialTooltip.show();
            onScreenHidden();
            MainActivity.firstRunState = 0;
        } else {
            doubleClickImg.setVisibility(View.GONE);
            tutorialTooltip.dismiss();
            onScreenShown();
        }

        isServiceRunning = true;
        hideView.setVisibility(View.VISIBLE);
    }

    private void onScreenHidden() {}

    private void onScreenShown() {}

    /**
     * Returns null, so clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.log("ChatHeadService", "ChatHeadService.onBind()");
        return null;
    }

    /**
     * After rotation or another configuration change, the screen size is re-read and the remove
     * target is re-centred for the new dimensions.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenSize();
        updateRemovePosition();
    }


    /**
     * Centres the remove view horizontally and places it above the bottom margin, e.g. width 1080
     * and view width 200 give x 440.
     */
    private void updateRemovePosition() {

        DebugLog.log("ChatHeadService", "Into ChatHeadService.chathead_longclick() ");
        WindowManager.LayoutParams rlp = (WindowManager.LayoutParams) removeView.getLayoutParams();

        int removeXPos = (screenSize.x - removeView.getWidth()) / 2;
        int removeYPos = screenSize.y - (removeView.getHeight() + getBottomMarginPx());

        DebugLog.log("ChatHeadService", "x : " + removeXPos);
        DebugLog.log("ChatHeadService", "y : " + removeYPos);

        rlp.x = removeXPos;
        rlp.y = removeYPos;
        windowManager.updateViewLayout(removeView, rlp);

    }

    /**
     * Removes only the windows that were created; chatHeadView stays null when the notification
     * mode was used.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (chatHeadView != null)
            windowManager.removeView(chatHeadView);
        if (removeView != null) {
            windowManager.removeView(removeView);
        }

        if (hideView != null) {
            windowManager.removeView(hideView);
        }
    }
}
