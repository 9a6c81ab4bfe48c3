// Stand-in for the Android support library's NotificationCompat (not served here): its Builder is
// the platform's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    public static class Builder extends Notification.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
