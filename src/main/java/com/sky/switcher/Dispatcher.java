package com.sky.switcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a badge link to the game: tries the LaunchModes strategies in order until one start
 * returns, and posts the tap-to-resend notification when the game could not take the badge.
 */
final class Dispatcher {
    static final String RESCUE_CHANNEL = "switch-rescue";
    static final int RESCUE_ID = 4190;
    static final int FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP, COMPAT_FLAGS = FLAGS | Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT;

    private Dispatcher() {}

    interface DeliveryListener {
        void onDelivered(String strategy, boolean ok, String error);
    }

    /** What a delivery did, as LaunchTask reads it. */
    static final class Delivery {
        final String strategy, kind;
        final boolean delivered, carriesBadge, needsTap, retryHint;

        Delivery(String strategy, boolean delivered, boolean carriesBadge, boolean needsTap, String kind, boolean retryHint) {
            this.strategy = strategy;
            this.delivered = delivered;
            this.carriesBadge = carriesBadge;
            this.needsTap = needsTap;
            this.kind = kind;
            this.retryHint = retryHint;
        }
    }

    static Delivery deliverTo(Context context, Uri badge, String packageName, String activity, String preferredStrategy,
                              boolean compat, DeliveryListener listener) {
        for (LaunchModes.LaunchMode mode : LaunchModes.modesPreferring(preferredStrategy)) {
            for (Intent intent : intentsFor(context, mode, badge, packageName, activity, compat)) {
                try {
                    context.startActivity(intent);
                    listener.onDelivered(mode.name, true, "");
                    if (mode.targeting != LaunchModes.MODE_LAUNCH) return new Delivery(mode.name, true, true, false, "direct", false);
                    // The game is up without the badge: the notification lets the user resend it.
                    boolean posted = postRescue(context, badge, packageName, activity);
                    return new Delivery(mode.name, false, false, false, "launch", posted);
                } catch (SecurityException | ActivityNotFoundException refused) {
                    listener.onDelivered(mode.name, false, refused.getClass().getSimpleName());
                }
            }
        }
        boolean posted = postRescue(context, badge, packageName, activity);
        return new Delivery("notify", false, false, true, "notify", posted);
    }

    /** The intents one strategy starts, in order; empty when it does not apply to this target. */
    private static List<Intent> intentsFor(Context context, LaunchModes.LaunchMode mode, Uri badge, String packageName,
                                           String activity, boolean compat) {
        List<Intent> out = new ArrayList<>();
        if (mode.targeting == LaunchModes.MODE_LAUNCH) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launch != null) out.add(launch.addFlags(compat ? COMPAT_FLAGS : FLAGS));
            return out;
        }
        Intent base = badgeIntent(mode.isNdef, badge, compat);
        if (mode.targeting == LaunchModes.MODE_EXPLICIT) {
            if (activity != null && !activity.isEmpty()) out.add(base.setClassName(packageName, activity));
        } else if (mode.targeting == LaunchModes.MODE_PACKAGE) {
            out.add(base.setPackage(packageName));
        } else {
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(base).setPackage(packageName), 0)) {
                if (info.activityInfo != null) out.add(new Intent(base).setClassName(packageName, info.activityInfo.name));
            }
        }
        return out;
    }

    private static Intent badgeIntent(boolean ndef, Uri badge, boolean compat) {
        Intent intent = new Intent(ndef ? NfcAdapter.ACTION_NDEF_DISCOVERED : Intent.ACTION_VIEW, badge)
                .addCategory(Intent.CATEGORY_DEFAULT).addFlags(compat ? COMPAT_FLAGS : FLAGS);
        if (ndef) intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(new NdefRecord[] {NdefRecord.createUri(badge)})});
        return intent;
    }

    /** Posts a notification whose tap starts the game with the badge; says whether it was posted. */
    static boolean postRescue(Context context, Uri badge, String packageName, String activity) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        Intent intent = badgeIntent(true, badge, false);
        if (activity != null && !activity.isEmpty()) intent.setClassName(packageName, activity);
        else intent.setPackage(packageName);
        PendingIntent tap = PendingIntent.getActivity(context, RESCUE_ID, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.createNotificationChannel(new NotificationChannel(RESCUE_CHANNEL, "徽章重送", NotificationManager.IMPORTANCE_HIGH));
        Notification notification = new Notification.Builder(context, RESCUE_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("点击重送徽章")
                .setContentText("游戏没有收到徽章时，点这里再送一次")
                .setContentIntent(tap).setAutoCancel(true).build();
        manager.notify(RESCUE_ID, notification);
        return true;
    }
}
