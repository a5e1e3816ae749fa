/*
 * Checks how push messages reach the user through MyFirebaseMessagingService, depending on whether
 * the app is in front. host() fakes the ActivityManager's task and process lists and adds a
 * launcher receiver for badge updates. push() starts the service with an intent whose extras
 * become the message, and idles the main looper so any dialog it posts is shown. In front a push
 * shows an Open/Close dialog that loads a page. Behind, it raises the stored badge count,
 * broadcasts badge updates and posts a notification whose tap intent makes MainActivity show the
 * same dialog.
 */
package com.calvodex.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import com.calvodex.deepjoy.MainActivity;
import com.calvodex.deepjoy.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preference file and key MainActivity clears on start, so tests can seed and
     * read the badge count here.
     */
    private final SharedPreferences badge = app.getSharedPreferences("badge_number", Context.MODE_PRIVATE);

    /** The host's part: this app's own task if it has one (the only kind the system lists), its process importance, and a launcher that takes badge broadcasts. */
    private void host(boolean ownTask, int importance) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        // ownTask false leaves the task list empty, as the system shows no task for an app that
        // has none.
        shadowOf(am).setTasks(ownTask ? List.of(task) : List.of());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf(am).setProcesses(List.of(process));
        ComponentName launcher = new ComponentName("launcher.example", "BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /**
     * The "from" extra becomes the sender and the other extras the message data. A null badgeCount
     * leaves the badge extra out, to test a push without one. startCommand runs the service's
     * start once.
     */
    private void push(String title, String badgeCount) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender").putExtra("title", title).putExtra("body", "Body of " + title);
        if (badgeCount != null) {
            intent.putExtra("badge", badgeCount);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects, in sending order, the count of every badge broadcast sent so far in the test; -1
     * marks one without the extra.
     */
    private List<Integer> badges() {
        List<Integer> counts = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().endsWith("BADGE_COUNT_UPDATE")) {
                counts.add(intent.getIntExtra("badge_count", -1));
            }
        }
        return counts;
    }

    /**
     * Idles first so a dialog posted to the main looper is showing; returns the newest dialog, or
     * null when none has been shown since the last reset.
     */
    private AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushInFrontShowsDialogThatOpensItsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.mWebView);
        // The app's own task with foreground importance counts as in front, so the push shows a
        // dialog instead of a notification.
        host(true, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        push("Sale", "1");
        AlertDialog dialog = dialog();
        assertEquals("Sale", shadowOf(dialog).getTitle());
        assertEquals("Body of Sale", shadowOf(dialog).getMessage());
        assertEquals("Open", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://webapp.example/#/push/main", shadowOf(webView).getLastLoadedUrl());

        // With these titles, Close leaves the push page as the last load, while Open on the second
        // loads the contact page instead of the push page.
        push("\u5edf\u4fe1\u5373\u6642\u901a 1", "1");
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("https://webapp.example/#/push/main", shadowOf(webView).getLastLoadedUrl());
        push("\u5edf\u4fe1\u5373\u6642\u901a 2", "1");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://webapp.example/#/contact/main", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pushBehindCountsBadgeAndNotifies() {
        badge.edit().putInt("BADGE_COUNT", 2).commit();
        // No task and service importance put the app behind.
        host(false, ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE);
        push("Sale", null);
        // Even with its own task, cached importance still counts as behind.
        host(true, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        push("Deal", "many");
        push("News", "9");
        // Three pushes give four broadcasts. 3, 4 and 5 follow the stored count rising by one from
        // 2 with each push, whether the badge extra is missing, not a number or numeric. 9 matches
        // the only numeric badge extra.
        assertEquals(List.of(3, 4, 9, 5), badges());
        assertEquals(5, badge.getInt("BADGE_COUNT", 0));

        // Notification id 0 holds the newest push, so each push replaces the one before.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body of News", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Starting MainActivity with the tap intent shows the push message in a dialog and removes
        // the stored badge count.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("Body of News", shadowOf(dialog()).getMessage());
        assertFalse(badge.contains("BADGE_COUNT"));
        // Intents arriving while the activity runs also show a dialog, even without a title, and
        // Open still loads the push page.
        main.newIntent(new Intent().putExtra("title", "Later").putExtra("message", "Body of Later"));
        assertEquals("Later", shadowOf(dialog()).getTitle());
        main.newIntent(new Intent().putExtra("message", "Body without title"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://webapp.example/#/push/main", shadowOf((WebView) main.get().findViewById(R.id.mWebView)).getLastLoadedUrl());
        // After clearing the latest dialog, a null result shows that an intent with a title but no
        // message shows none.
        ShadowAlertDialog.reset();
        main.newIntent(new Intent().putExtra("title", "No message"));
        assertNull(dialog());
    }
}
