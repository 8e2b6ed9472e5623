package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.concurrent.atomic.AtomicInteger;

import app.config.DrawableRes;

/**
 * Static helpers for channels, posting and cancelling notifications, and the options that drive
 * them.
 */
public class NotificationUtils {

    /**
     * A process-wide counter, so codes start at 1 and stay unique until the int wraps around.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger();

    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        // This also reports false when notifications are off for the whole app.
        return isNotificationChannelEnabled(context, channelId, true);
    }

    public static void notify(Context context, int id, Notification notification) {
        getManager(context).notify(id, notification);
    }

    public static void setDefaults(NotificationCompat.Builder builder) {
        setDefaults(builder, false);
    }

    /**
     * Creates the channel on first use, builds the notification, and posts it only when options
     * ask for it. The built notification is returned either way. The system keeps a channel's
     * description, vibration, lights and sound once the channel exists, so later calls with other
     * options do not change them.
     */
    static public Notification notify(Context context, int id, String channelId, String channelName, int importance,
                                      int priority, NotificationCompat.Builder builder, NotificationOptions options) {
        NotificationManager manager = getManager(context);

        // A color of 0 means no color is set.
        if (options.getIconColor() != 0) {
            builder.setColor(options.getIconColor());
        }

        if (manager.getNotificationChannel(channelId) == null) {
            final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

            if (options.getDescription() != null) {
                channel.setDescription(options.getDescription());
            }
            // A null value leaves the channel's vibration setting at its default.
            if (options.getEnableVibration() != null) {
                channel.enableVibration(options.getEnableVibration());
                if ( options.getEnableVibration() ) {
                    // The pattern is in milliseconds: wait 30, then vibrate 50.
                    channel.setVibrationPattern(new long[]{30, 50});
                }
            }

            if (options.getEnableLights() != null) {
                channel.enableLights(options.getEnableLights());
                if (options.getEnableLights() && !(channel.getLightColor() == 0)) {
                    channel.setLightColor(options.getIconColor());
                }
            }
            if (options.getShowBadge() != null) channel.setShowBadge(false);
            if (options.getSound() != null)
                channel.setSound(options.getSound(), options.getAudioAttributes());
            manager.createNotificationChannel(channel);


            Log.d("emergency", ">>>>>>>>>>>>> create notifition1 channelId : " + channelId + ", channelName : " + channelName + ", importance : " + importance + ", mId:" + channel.getId());
        } else {
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
            Log.d("emergency", ">>>>>>>>>>>>> create notifition2 channelId : " + channelId + ", channelName : " + channelName + ", importance : " + importance + ", mId:" + channel.getId());
        }

        Notification notification = builder.build();
        // A flags value of 0 keeps the flags the builder set. Any other value replaces them
        // wholesale rather than adding to them.
        if (NotificationUtils.NotificationOptions.getFlagsOf(options) != 0) notification.flags = options.getFlags();

        if (options.isNotify()) {
            manager.notify(id, notification);
            // A wake-up is requested only after an actual post, and lasts 5000 ms.
            if (options.isWakeUp()) {
                WakeLockUtils.createWakeUp(context, options.getWakeUpFlag(), options.getWakeUpName(), 5000L);
            }
        }
        return notification;
    }


    /**
     * Returns false when notifications are off for the whole app and the fallback check is on. A
     * channel that does not exist yet counts as enabled; otherwise only IMPORTANCE_NONE counts as
     * off.
     */
    public static boolean isNotificationChannelEnabled(Context context, String channelId, boolean usePieFallback) {
        if (usePieFallback && !isRootNotificationEnabled(context)) {
            return false;
        }
        NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId);
        if (channel == null) {
            return true;
        }
        return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * With vibration enabled, ~0 sets every default bit. The other branch names the vibrate,
     * lights and sound bits and adds an explicit pattern.
     */
    public static void setDefaults(NotificationCompat.Builder builder, boolean vibrateEnabled) {
        System.out.println(">>>>>>>>>>>>>>>> notify: setDefaults  " + builder + ", vibrateEnabled :" + vibrateEnabled);

        if (vibrateEnabled) {
            builder.setDefaults(~0);
        } else {
            builder
                    .setDefaults(Notification.DEFAULT_VIBRATE
                            | Notification.DEFAULT_LIGHTS
                            | Notification.DEFAULT_SOUND)
                    .setVibrate(new long[]{100, 100});
        }
    }

    static public void cancel(Context context, int id) {
        getManager(context).cancel(id);
    }

    /**
     * Opens this app's notification settings screen, with EXTRA_APP_PACKAGE selecting the app.
     */
    public static Intent getAppNotificatonSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        return intent;
    }

    /**
     * Builds but does not post a notification titled with the group key.
     */
    public static Notification getHiddenNotification(Context context, String groupKey, String smallText) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(DrawableRes.icon_top_flat)
                .setContentTitle(groupKey)
                .setContentText(smallText)
                .build();
    }

    public static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static boolean isRootNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Only this app's active notifications are scanned. The tag is ignored, so any notification
     * with the id matches.
     */
    public static boolean isShowNotification(Context context, int id) {
        NotificationManager notiMan =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification statusNotification : notiMan.getActiveNotifications()) {
            if (statusNotification.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call returns a new code, the first being 1.
     */
    public static int newRequestCode() {
        return requestCounter.incrementAndGet();
    }

    /**
     * Settings read by notify(). A null Boolean field leaves the channel default alone, and an
     * iconColor or flags of 0 means not set. Instances made directly have notify false, while
     * Builder defaults it to true.
     */
    public static class NotificationOptions {
        private int iconColor;
        private Boolean enableVibration;
        private Boolean enableLights;
        private int lightsColor;
        private Boolean showBadge;
        private Uri sound;
        private AudioAttributes audioAttributes;
        private String description;
        private boolean wakeUp;
        private String wakeUpName;
        private int wakeUpFlag;
        private boolean notify;
        private int flags;

        /**
         * Notify, sound, audio attributes and description are not taken here. Set them afterwards
         * or use Builder.
         */
        public NotificationOptions(int iconColor, Boolean enableVibration, Boolean enableLights, int lightsColor, Boolean showBadge,
                                   boolean wakeUp, String wakeUpName, int wakeUpFlag, int flags) {
            this.iconColor = iconColor;
            this.enableVibration = enableVibration;
            this.enableLights = enableLights;
            this.lightsColor = lightsColor;
            this.showBadge = showBadge;
            this.wakeUp = wakeUp;
            this.wakeUpName = wakeUpName;
            this.wakeUpFlag = wakeUpFlag;
            this.flags = flags;
        }

        static int getFlagsOf(NotificationUtils.NotificationOptions options) {
            return options.flags;
        }

        public AudioAttributes getAudioAttributes() {
            return audioAttributes;
        }

        public String getDescription() {
            return description;
        }

        public Boolean getEnableLights() {
            return enableLights;
        }

        public Boolean getEnableVibration() {
            return enableVibration;
        }

        public int getFlags() {
            return flags;
        }

        public int getIconColor() {
            return iconColor;
        }

        public int getLightsColor() {
            return lightsColor;
        }

        public Boolean getShowBadge() {
            return showBadge;
        }

        public Uri getSound() {
            return sound;
        }

        public int getWakeUpFlag() {
            return wakeUpFlag;
        }

        public String getWakeUpName() {
            return wakeUpName;
        }

        public boolean isNotify() { return notify; }

        public boolean isWakeUp() {
            return wakeUp;
        }

        public void setAudioAttributes(AudioAttributes audioAttributes) {
            this.audioAttributes = audioAttributes;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setEnableLights(Boolean enableLights) {
            this.enableLights = enableLights;
        }

        public void setEnableVibration(Boolean enableVibration) {
            this.enableVibration = enableVibration;
        }

        public void setFlags(int flags) {
            this.flags = flags;
        }

        public void setIconColor(int iconColor) {
            this.iconColor = iconColor;
        }

        public void setLightsColor(int lightsColor) {
            this.lightsColor = lightsColor;
        }

        public void setNotify(boolean notify) { this.notify = notify; }

        public void setShowBadge(Boolean showBadge) {
            this.showBadge = showBadge;
        }

        public void setSound(Uri sound) {
            this.sound = sound;
        }

        public void setWakeUp(boolean wakeUp) {
            this.wakeUp = wakeUp;
        }

        public void setWakeUpFlag(int wakeUpFlag) {
            this.wakeUpFlag = wakeUpFlag;
        }

        public void setWakeUpName(String wakeUpName) {
            this.wakeUpName = wakeUpName;
        }

        @Override
        public String toString() {
            return "Options{" +
                    "iconColor=" + iconColor +
                    ", enableVibration=" + enableVibration +
                    ", enableLights=" + enableLights +
                    ", lightsColor=" + lightsColor +
                    ", showBadge=" + showBadge +
                    ", sound=" + sound +
                    ", audioAttributes=" + audioAttributes +
                    ", description='" + description + '\'' +
                    ", wakeUp=" + wakeUp +
                    ", wakeUpName='" + wakeUpName + '\'' +
                    ", wakeUpFlag=" + wakeUpFlag +
                    ", notify=" + notify +
                    ", flags=" + flags +
                    '}';
        }

        /**
         * Defaults are badge false, wake-up on with a full wake lock named
         * "notification_utils_notify", and notify true.
         */
        static public class Builder {
            private int iconColor;
            private Boolean enableVibration;
            private Boolean enableLights;
            private int lightsColor;
            private Boolean showBadge = false;
            private Uri sound;
            private AudioAttributes audioAttributes;
            private String description;
            private boolean wakeUp = true;
            private String wakeUpName = "notification_utils_notify";
            /**
             * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
             * ON_AFTER_RELEASE keeps it on for a while after release.
             */
            private int wakeUpFlag = PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK;
            private int flags;
            private boolean notify = true;

            /**
             * The constructor lacks sound, attributes, description and notify, so they are passed
             * through setters.
             */
            public NotificationUtils.NotificationOptions build() {
                NotificationUtils.NotificationOptions notificationOptions = new NotificationUtils.NotificationOptions(iconColor, enableVibration,
                                enableLights, lightsColor, showBadge, wakeUp, wakeUpName, wakeUpFlag, flags);
                notificationOptions.setSound(getSound());
                notificationOptions.setAudioAttributes(getAudioAttributes());
                notificationOptions.setDescription(getDescription());
                notificationOptions.setNotify(isNotify());
                return notificationOptions;
            }

            public AudioAttributes getAudioAttributes() {
                return audioAttributes;
            }

            public String getDescription() {
                return description;
            }

            public Boolean getEnableLights() {
                return enableLights;
            }

            public Boolean getEnableVibration() {
                return enableVibration;
            }

            public int getFlags() {
                return flags;
            }

            public int getIconColor() {
                return iconColor;
            }

            public int getLightsColor() {
                return lightsColor;
            }

            public Boolean getShowBadge() {
                return showBadge;
            }

            public Uri getSound() {
                return sound;
            }

            public int getWakeUpFlag() {
                return wakeUpFlag;
            }

            public String getWakeUpName() {
                return wakeUpName;
            }

            public boolean isNotify() { return notify; }

            public boolean isWakeUp() {
                return wakeUp;
            }

            public NotificationUtils.NotificationOptions.Builder setAudioAttributes(AudioAttributes audioAttributes) {
                this.audioAttributes = audioAttributes;
                return this;
            }

            public NotificationUtils.NotificationOptions.Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public NotificationUtils.NotificationOptions.Builder setEnableLights(Boolean enableLights) {
                this.enableLights = enableLights;
                return this;
            }

            public NotificationUtils.NotificationOptions.Builder setEnableVibration(Boolean enableVibration) {
                this.enableVibration = enableVibration;
                return this;
            }

            /**
             * Unlike most setters here, this one is not chainable.
             */
            public void setFlags(int flags) {
                this.flags = flags;
            }

            public NotificationUtils.NotificationOptions.Builder setIconColor(int iconColor) {
                this.iconColor = iconColor;
                return this;
            }

            public void setLightsColor(int lightsColor) {
                this.lightsColor = lightsColor;
            }

            public NotificationUtils.NotificationOptions.Builder setNotify(boolean notify) {
                this.notify = notify;
                return this;
            }

            public NotificationUtils.NotificationOptions.Builder setShowBadge(Boolean showBadge) {
                this.showBadge = showBadge;
                return this;
            }

            public NotificationUtils.NotificationOptions.Builder setSound(Uri sound) {
                this.sound = sound;
                return this;
            }

            public NotificationUtils.NotificationOptions.Builder setWakeUp(boolean wakeUp) {
                this.wakeUp = wakeUp;
                return this;
            }

            public NotificationUtils.NotificationOptions.Builder setWakeUpFlag(int wakeUpFlag) {
                this.wakeUpFlag = wakeUpFlag;
                return this;
            }

            public NotificationUtils.NotificationOptions.Builder setWakeUpName(String wakeUpName) {
                this.wakeUpName = wakeUpName;
                return this;
            }

            @Override
            public String toString() {
                return "Builder{" +
                        "iconColor=" + iconColor +
                        ", enableVibration=" + enableVibration +
                        ", enableLights=" + enableLights +
                        ", lightsColor=" + lightsColor +
                        ", showBadge=" + showBadge +
                        ", description='" + description + '\'' +
                        ", wakeUp=" + wakeUp +
                        ", wakeUpName='" + wakeUpName + '\'' +
                        ", wakeUpFlag=" + wakeUpFlag +
                        ", sound=" + sound +
                        ", audioAttributes=" + audioAttributes + "" +
                        ", flags=" + flags +
                        ", notify=" + notify +
                        '}';
            }
        }
    }
}
