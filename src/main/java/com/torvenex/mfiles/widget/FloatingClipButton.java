/*
 * Process-wide overlay icon that floats above other apps, can be dragged around the screen, and
 * reacts to a tap. setFloatingVisible adds or removes the icon through the WindowManager. onTouch
 * moves it by changing the shared layoutParams and calling updateLayout. A tap either sends the
 * clipboard through TransferManager or, on Android 10 and later, brings this app's task forward.
 * The view, window manager and layout params are fields shared by all these methods, so the view
 * must be added before touches can move it.
 */
package com.torvenex.mfiles.widget;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.torvenex.mfiles.R;
import com.torvenex.mfiles.activity.MainActivity;
import com.torvenex.mfiles.base.IFApplication;
import com.torvenex.mfiles.core.TransferManager;

import java.util.List;

@SuppressLint("StaticFieldLeak")
public class FloatingClipButton implements View.OnTouchListener, View.OnClickListener {

    private static FloatingClipButton singleton;
    /**
     * This holds the context from IFApplication.getInstance() rather than a caller's context,
     * which is why the StaticFieldLeak warning is suppressed on the class.
     */
    private final Context context;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private ImageView floatView;
    /**
     * The last raw position is updated on every move to compute step deltas. The down position
     * stays fixed so the total travel can be measured on lift.
     */
    private int lastRawX;
    private int lastRawY;
    private int downRawX;
    private int downRawY;

    private FloatingClipButton() {
        context = IFApplication.getInstance();
    }

    /**
     * Double-checked creation: the unlocked check skips the lock once the instance exists, and the
     * check inside the lock stops two threads from both creating one.
     */
    public static FloatingClipButton getInstance() {
        if (singleton == null) {
            synchronized (FloatingClipButton.class) {
                if (singleton == null) {
                    singleton = new FloatingClipButton();
                }
            }
        }
        return singleton;
    }

    /**
     * This does nothing until setFloatingVisible has set up both the window manager and the
     * params. After removeFloatView it would still run against a null view.
     */
    private void updateLayout() {
        if (windowManager != null && layoutParams != null) {
            windowManager.updateViewLayout(floatView, layoutParams);
        }
    }

    @SuppressLint({"CheckResult", "ClickableViewAccessibility"})
    public void setFloatingVisible(boolean show) {
        try {
            if (!show) {
                removeFloatView();
            } else {
                // Any existing icon is removed first, so repeated show calls leave only one icon
                // on screen.
                if (floatView != null) {
                    removeFloatView();
                }

                floatView = new ImageView(context);
                floatView.setImageResource(R.drawable.ic_send_clip);
                floatView.setOnTouchListener(this);
                floatView.setOnClickListener(this);


                windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

                if (windowManager != null) {
                    Point size = new Point();
                    windowManager.getDefaultDisplay().getSize(size);
                    int screenWidth = size.x;
                    int screenHeight = size.y;

                    layoutParams = new WindowManager.LayoutParams();
                    // Inside this branch show is always true, so the window wraps the icon's own
                    // size.
                    if (show) {
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        layoutParams.width = 1;
                        layoutParams.height = 1;
                    }
                    // 悬浮窗类型：低版本使用 2002 系统级窗口
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app overlays,
                        // and older releases use TYPE_SYSTEM_ALERT. Both need the overlay
                        // permission.
                        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    }
                    //设置flag
                    int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    // FLAG_NOT_FOCUSABLE keeps key input and the keyboard with the app underneath.
                    // FLAG_SHOW_WHEN_LOCKED lets the icon appear over the lock screen.
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | flags | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    // FLAG_NOT_TOUCH_MODAL不阻塞事件传递到后面的窗口

                    layoutParams.gravity = Gravity.START | Gravity.TOP;
                    //调整悬浮窗显示的停靠位置为左侧置顶
                    layoutParams.x = screenWidth;
                    // 以屏幕左上角为原点，设置x、y初始值，相对于gravity

                    layoutParams.y = screenHeight / 2;
                    // onTouch later changes this same layoutParams object and pushes it again
                    // through updateLayout.
                    windowManager.addView(floatView, layoutParams);
                }
            }
        } catch (Exception e) {
            // Any failure, including from addView or removeView, is only printed, so the caller
            // gets no signal that the icon is missing.
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View view) {
        // On Android 10 and later a tap only brings the app forward. On earlier versions it sends
        // the clipboard straight from the overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                bringAppToFront(view.getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            TransferManager.getInstance().sendClipboard();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                downRawX = lastRawX;
                downRawY = lastRawY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move adds the change since the previous event. For example, a down at
                // (100,200) followed by a move to (130,190) shifts the window by +30 in x and -10
                // in y.
                layoutParams.x += rawX - lastRawX;
                layoutParams.y += rawY - lastRawY;
                lastRawX = rawX;
                lastRawY = rawY;
                updateLayout();
                break;
            case MotionEvent.ACTION_UP:
                // A lift after the finger moved past the touch slop ends a drag: it is handed on
                // as a cancel, so it is not a click.
                if (Math.hypot(rawX - downRawX, rawY - downRawY) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            default:
                break;
        }
        // Returning false lets the view's own handling run, so onClick still fires when the finger
        // lifts after a tap.
        return false;
    }

    /**
     * Only the view is cleared, and windowManager stays set, so a second call finds floatView null
     * and does nothing.
     */
    public void removeFloatView() {
        if (windowManager != null && floatView != null) {
            windowManager.removeView(floatView);
            floatView = null;
        }
    }


    /**
     * This scans up to 10 running tasks and moves the first one whose top activity belongs to this
     * package. If none match, it starts MainActivity instead. On recent Android versions
     * getRunningTasks only reports the caller's own tasks.
     */
    private void bringAppToFront(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(10);

        for (ActivityManager.RunningTaskInfo task : tasksInfo) {
            if (task.topActivity.getPackageName().equals(context.getPackageName())) {
                am.moveTaskToFront(task.id, 0);
                return;
            }
        }

        Intent launchIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a context that is not an Activity, such
        // as the application context the overlay view was built with.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

}
