package com.mellevo.wonderpublish.Utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.mellevo.winners.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio notification's own action: "Close" stops and resets the player. The notification
 * manager then takes the notification down, and the audio service, told of that, stops itself.
 */
public class PlayerNotificationCallback implements PlayerNotificationManager.CustomActionReceiver {

    public static final String ACTION_CLOSE = "com.mellevo.wonderpublish.audio.CLOSE";

    @Override
    public Map<String, NotificationCompat.Action> createCustomActions(Context context, int instanceId) {
        Intent intent = new Intent(ACTION_CLOSE).setPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, instanceId, intent, flags);
        Map<String, NotificationCompat.Action> actions = new HashMap<>();
        actions.put(ACTION_CLOSE, new NotificationCompat.Action(R.drawable.exo_notification_stop, "Close", pendingIntent));
        return actions;
    }

    @Override
    public List<String> getCustomActions(Player player) {
        return Collections.singletonList(ACTION_CLOSE);
    }

    @Override
    public void onCustomAction(Player player, String action, Intent intent) {
        if (ACTION_CLOSE.equals(action)) {
            player.stop(true);
        }
    }
}
