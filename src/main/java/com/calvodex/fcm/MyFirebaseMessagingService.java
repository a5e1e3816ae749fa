/*
 * Receives pushes, keeps the launcher badge up to date, and either shows each push in the running
 * activity or posts a notification. handleIntent runs first on each incoming intent, applying any
 * "badge" extra before passing the intent on to onMessageReceived. In the foreground, the push
 * goes to the static delegate, which MainActivity sets to itself. Otherwise a stored counter is
 * raised, shown as the badge, and a notification is posted. Tapping it returns title and message
 * to MainActivity, whose onStart resets the badge and the counter.
 */
package com.calvodex.fcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvodex.deepjoy.MainActivity;
import com.calvodex.deepjoy.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    String activityName;
    /**
     * Set by MainActivity.onCreate. While it is null, foreground pushes show no dialog.
     */
    public static PushMessage delegate;
    public interface PushMessage {
        public abstract void onReceivePush(String title, String message) ;
    }

    @Override
    public void handleIntent(Intent intent) {

        Log.i("uniqbadge", "zzm");

        // Each extra is handled on its own, so a bad value only skips that key and the loop goes
        // on.
        for (String key : intent.getExtras().keySet()) {
            try
            {
                Log.i("uniq", " " + key + " " + intent.getExtras().get(key));

                if(key.equals("badge"))
                {
                    // The value is parsed from its string form, so "3" sets the badge to 3.
                    // Non-numeric text throws and is caught below.
                    int badge = Integer.valueOf((intent.getExtras().get(key)).toString());
                    Log.i("uniq", " badge count " + badge);
                    ShortcutBadger.applyCount(this, badge);
                    Log.i("uniq", " end");
                }
            }
            catch(Exception e)
            {
                Log.i("uniqbadge", "zzm Custom_FirebaseMessagingService" + e.getMessage());
            }

        }

    // Hands the intent on for normal dispatch, which calls onMessageReceived for data messages.
    super.handleIntent(intent);

    }



    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The running tasks list only this app's own tasks, in front or not, and none when the
        // process was started for this service; the process importance tells whether it is in front.
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);

        Log.d("current task :", "CURRENT importance ::"
                + processInfo.importance);


        // Only the foreground importance counts as running, and any other level takes the
        // notification path.
        if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
            Log.i("STATUS","in foreground");

            if(delegate!=null){
                delegate.onReceivePush(remoteMessage.getData().get("title").toString(), remoteMessage.getData().get("body").toString());
            }

                Log.d(TAG, "From: " + remoteMessage.getData().get("body").toString());
                Log.d(TAG, "From: " + remoteMessage.getFrom());
            }
        //is not running
        else{
            //BADGE

            SharedPreferences pref = getSharedPreferences(QuickstartPreferences.BADGE_NUMBER, MODE_PRIVATE);
            // Example: a stored 2 becomes 3 and is saved before the badge is set.
            // MainActivity.onStart clears it.
            int badgeCount = pref.getInt("BADGE_COUNT", 0);
            badgeCount++;
            pref.edit().putInt("BADGE_COUNT", badgeCount).apply();
            ShortcutBadger.applyCount(getApplicationContext(), badgeCount);

            Log.i("STATUS","Activity Not Running");
            // The "badge" value may be missing; sendNotification does not use it.
            sendNotification(remoteMessage.getData().get("title").toString(), remoteMessage.getData().get("body").toString(),remoteMessage.getData().get("badge"));
        }

    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param titlePush FCM message title received.
     * @param messagePush FCM message body received.
     * @param badge_count badge count received (not used).
     */
    private void sendNotification(String titlePush, String messagePush, String badge_count) {

        // The extras use the "title" and "message" keys that MainActivity.onNewIntent reads to
        // show the dialog.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("title", titlePush);
        intent.putExtra("message", messagePush);
        // Reuses the top MainActivity if one is showing, so the push arrives through onNewIntent
        // rather than a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code changes with the clock, so pushes tend to get separate pending intents.
        // FLAG_UPDATE_CURRENT refreshes the extras if codes match.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(titlePush)
                .setContentText(messagePush)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setColor(Color.parseColor("#e18b6b"));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID means each new notification replaces the previous one, while the badge
        // counter keeps the total.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private int getNotificationIcon() {
        // Lollipop and later use the status icon drawable; older versions use the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_ : R.mipmap.ic_launcher;
    }
}
