package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.account.SamsungAccountStandIn;
import standin.phone.CallLogProvider;
import standin.phone.ContactsProvider;
import standin.phone.SmsProvider;
import standin.server.StandInServer;

/**
 * The host's part of a start: runs the app under Robolectric the way Android does. It starts
 * the server stand-in, installs the sign-in app stand-in and the phone's providers, grants the
 * runtime permissions a user grants, lets Robolectric create the manifest's application, launches
 * the manifest's launcher activity and follows the activities the app opens, printing each
 * screen's activity and visible texts and writing a PNG of it under target/screens/.
 * <p>
 * The user's taps come from the property "taps": a comma-separated list of
 * ActivitySimpleName:viewIdName, each tapped once when that screen shows. Run with
 * {@code mvn test -Dtest=AppStart -Dtaps=...} (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static final String ACCOUNT = "user@example.com";
	private static final int MAX_SCREENS = 12;
	private static StandInServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = StandInServer.start(0);
		System.setProperty("nornevik.server", sServer.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		System.clearProperty("nornevik.server");
		sServer.stop();
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo signIn = new PackageInfo();
		signIn.packageName = SamsungAccountStandIn.PACKAGE;
		signIn.applicationInfo = new ApplicationInfo();
		signIn.applicationInfo.packageName = SamsungAccountStandIn.PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(signIn);
		new SamsungAccountStandIn(sServer.baseUrl(), ACCOUNT).install(app);
		Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(requested);

		List<String> taps = new ArrayList<String>(Arrays.asList(System.getProperty("taps", "").split(",")));
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int screen = 1; next != null && screen <= MAX_SCREENS; screen++) {
			Activity activity = launch(next);
			settle();
			String name = activity.getClass().getSimpleName();
			show(screen, name, activity, dir);
			for (String tap : new ArrayList<String>(taps)) {
				if (tap.startsWith(name + ":")) {
					taps.remove(tap);
					String id = tap.substring(name.length() + 1);
					System.out.println("   tap " + id);
					activity.findViewById(activity.getResources().getIdentifier(id, "id", app.getPackageName()))
							.performClick();
					settle();
				}
			}
			next = shadowOf(app).getNextStartedActivity();
			while (next != null && next.getComponent() == null) {
				next = shadowOf(app).getNextStartedActivity();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** Lets the app's threads and timers run: idles the main looper for a few seconds of its time. */
	private static void settle() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			looper.idleFor(100, TimeUnit.MILLISECONDS);
		}
	}

	private static void show(int screen, String name, Activity activity, File dir) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== screen " + screen + ": " + activity.getClass().getName());
		printTexts(root);
		int width = Math.max(root.getWidth(), 1);
		int height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, String.format("%02d-%s.png", screen, name));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   " + png.getPath());
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
