package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.nornevik.lib.controller.NornevikController;

import standin.account.SamsungAccountStandIn;
import standin.phone.CallLogProvider;
import standin.phone.ContactsProvider;
import standin.phone.SmsProvider;
import standin.server.StandInServer;

/**
 * The phone around the app under Robolectric, for the start and the tests: the server stand-in
 * on this machine, the sign-in app and the phone's providers, the permissions a user grants, and
 * a user who launches the app, follows the screens it opens and taps views.
 */
public final class Phone {

	/** The account signed in on the phone's sign-in app. */
	public static final String ACCOUNT = "user@example.com";

	/** The screens shown so far, and those Android has stopped or destroyed. */
	private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<ActivityController<? extends Activity>>();
	private static final Set<ActivityController<? extends Activity>> sStopped = new HashSet<ActivityController<? extends Activity>>();
	private static final Set<ActivityController<? extends Activity>> sDestroyed = new HashSet<ActivityController<? extends Activity>>();

	private Phone() {
	}

	/** Starts the server stand-in and points the app's addresses at it, before the app starts. */
	public static StandInServer startServer() throws Exception {
		StandInServer server = StandInServer.start(0);
		System.setProperty("nornevik.server", server.baseUrl());
		return server;
	}

	public static void stopServer(StandInServer server) {
		System.clearProperty("nornevik.server");
		server.stop();
	}

	/**
	 * Sets the phone up around the started application: the sign-in app (unless left out), the
	 * SMS, call-log and contacts providers, and the runtime permissions granted.
	 */
	public static void prepare(StandInServer server, boolean withSignInApp) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		sScreens.clear();
		sStopped.clear();
		sDestroyed.clear();
		if (withSignInApp) {
			PackageInfo signIn = new PackageInfo();
			signIn.packageName = SamsungAccountStandIn.PACKAGE;
			signIn.applicationInfo = new ApplicationInfo();
			signIn.applicationInfo.packageName = SamsungAccountStandIn.PACKAGE;
			shadowOf(app.getPackageManager()).installPackage(signIn);
			new SamsungAccountStandIn(server.baseUrl(), ACCOUNT).install(app);
		}
		Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** The intent the launcher sends for the app. */
	public static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/**
	 * Creates, starts and resumes the activity an intent names over the screens shown so far,
	 * which Android stops, then lets the app settle; the screens that finished are destroyed.
	 */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create().start();
		stopAll();
		controller.postCreate(null).resume().visible();
		sScreens.add(controller);
		settle();
		for (ActivityController<? extends Activity> screen : sScreens) {
			if (screen.get().isFinishing() && sDestroyed.add(screen)) {
				if (sStopped.add(screen)) {
					screen.pause().stop();
				}
				screen.destroy();
			}
		}
		return controller.get();
	}

	private static void stopAll() {
		for (ActivityController<? extends Activity> screen : sScreens) {
			if (sStopped.add(screen)) {
				screen.pause().stop();
			}
		}
	}

	/** The last screen of the given activity class shown so far, or null. */
	public static <T extends Activity> T shown(Class<T> type) {
		for (int i = sScreens.size() - 1; i >= 0; i--) {
			if (type.isInstance(sScreens.get(i).get())) {
				return type.cast(sScreens.get(i).get());
			}
		}
		return null;
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextScreen() {
		Intent next;
		do {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (next != null && next.getComponent() == null);
		return next;
	}

	/**
	 * Launches the intent and follows the activities the app opens, tapping each
	 * "ActivitySimpleName:viewIdName" of taps once when that screen shows; returns the last screen.
	 */
	public static Activity follow(Intent intent, String... taps) throws Exception {
		Activity activity = null;
		for (int screen = 0; intent != null && screen < 12; screen++) {
			activity = launch(intent);
			for (String tap : taps) {
				if (tap.startsWith(activity.getClass().getSimpleName() + ":")) {
					tap(activity, tap.substring(tap.indexOf(':') + 1));
				}
			}
			intent = nextScreen();
		}
		return activity;
	}

	/** Taps the view with the given id name on the activity's screen. */
	public static void tap(Activity activity, String idName) throws Exception {
		activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()))
				.performClick();
		settle();
	}

	/** Another screen covers this one: Android pauses and stops it. */
	public static void cover(Activity screen) {
		ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performPause");
		ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performStop",
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "covered"));
	}

	/**
	 * The screen on top closed: Android restarts this one, hands it the result of the screen it
	 * started for one (if any) and resumes it.
	 */
	public static void uncover(Activity screen, Intent request, Activity closed) throws Exception {
		ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performRestart",
				ClassParameter.from(boolean.class, true));
		// On a phone the result and the resume come in one message of the main thread, long before
		// a command that the result queues has an answer; here the files' command worker waits for
		// the resume, so no answer comes while the screen is not listening yet.
		final CountDownLatch resumed = new CountDownLatch(1);
		NornevikController worker = ReflectionHelpers.getStaticField(NornevikController.class, "mInstance");
		if (worker != null) {
			ReflectionHelpers.callInstanceMethod(worker, "put", ClassParameter.from(String.class, "resume"),
					ClassParameter.from(Runnable.class, new Runnable() {
						@Override
						public void run() {
							try {
								resumed.await(30, TimeUnit.SECONDS);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
						}
					}));
		}
		if (request != null) {
			shadowOf(screen).receiveResult(request, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performResume",
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
		resumed.countDown();
		settle();
	}

	/** The user leaves the app: every screen it showed goes to the background. */
	public static void leave() throws Exception {
		stopAll();
		settle();
	}

	/**
	 * Lets the app's threads and timers run: a few seconds of the main looper's time, longer (at
	 * most half a minute more) until the files' command worker, the AsyncTasks and the main
	 * looper have had nothing to do for a few checks in a row (a loaded machine); then the
	 * messages their callbacks left.
	 */
	public static void settle() throws InterruptedException {
		for (int i = 0, quiet = 0; i < 30 || (i < 330 && quiet < 3); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			quiet = appBusy() ? 0 : quiet + 1;
		}
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
	}

	private static boolean appBusy() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		NornevikController worker = ReflectionHelpers.getStaticField(NornevikController.class, "mInstance");
		return tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
				|| worker != null && (worker.isBusy()
						|| !((Collection<?>) ReflectionHelpers.getField(worker, "mCommands")).isEmpty())
				|| !shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** The texts the screen shows. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.isShown()) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}

	/** The view under root that shows text. */
	public static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Another device of the same account sends one data-server action (names and paths given
	 * plain are sent Base64, as the app sends them); returns the reply.
	 */
	public static JSONObject otherDevice(StandInServer server, String action, JSONObject para) throws Exception {
		JSONObject login = post(server, new JSONObject().put("ACTION", "loginBySamsungToken")
				.put("PARA", new JSONObject().put("accessToken", server.accounts.issueToken(ACCOUNT))));
		JSONObject data = login.getJSONObject("DATA");
		para.put("uid", data.getString("uid")).put("sid", data.getString("sid"));
		return post(server, new JSONObject().put("ACTION", action).put("PARA", para));
	}

	/** A plain name or path as the app encodes it. */
	public static String b64(String text) throws Exception {
		return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	/**
	 * Another device of the same account stores a file: its bytes go to storage, then the file is
	 * listed at path.
	 */
	public static void otherDeviceStores(StandInServer server, String path, byte[] content) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		JSONObject info = post(server, "/rest/1.0/file?name=" + URLEncoder.encode(name, "UTF-8"), content)
				.getJSONObject("fileInfo");
		otherDevice(server, "addFile", new JSONObject().put("path", b64(path))
				.put("gcid", info.getJSONObject("ext").getJSONObject("nornevik").getString("gcid"))
				.put("djangoid", info.getString("id")).put("fileSize", content.length).put("uploadType", 0));
	}

	/** The names the server holds in a folder, as another device of the account lists them. */
	public static List<String> onServer(StandInServer server, String path) throws Exception {
		JSONArray files = otherDevice(server, "getInfo", new JSONObject().put("path", b64(path)))
				.getJSONObject("DATA").getJSONArray("fList");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < files.length(); i++) {
			names.add(new String(Base64.decode(files.getJSONArray(i).getString(0), 0), "UTF-8"));
		}
		return names;
	}

	private static JSONObject post(StandInServer server, JSONObject body) throws Exception {
		return post(server, "/kb/data", body.toString().getBytes("UTF-8"));
	}

	/** Posts a body to the stand-in at path and returns its JSON reply. */
	public static JSONObject post(StandInServer server, String path, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			reply.write(buffer, 0, n);
		}
		connection.disconnect();
		return new JSONObject(reply.toString("UTF-8"));
	}
}
