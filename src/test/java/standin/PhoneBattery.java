package standin;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

/**
 * The phone's battery service, which Robolectric lacks: as on a phone, the sticky battery
 * broadcast is there before an application starts (80 %, not charging). Registered for every
 * run in robolectric.properties.
 */
@Implements(Application.class)
public class PhoneBattery extends ShadowApplication {

	@RealObject
	private Application mApplication;

	@Implementation
	protected void onCreate() {
		mApplication.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
	}
}
