package support.compat.app.notification;

import android.app.Notification;
import android.content.Context;

/**
 * The notification builder of the download progress: the platform's builder does the work.
 */
public class ProgressNotificationBuilder extends Notification.Builder {

	public ProgressNotificationBuilder(Context context) {
		super(context);
	}
}
