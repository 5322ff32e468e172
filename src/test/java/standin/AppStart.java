package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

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
public class AppStart extends OnPhone {

	@Test
	public void start() throws Exception {
		Phone.prepare(sServer, true);
		String[] taps = System.getProperty("taps", "").split(",");
		File dir = new File("target/screens");
		dir.mkdirs();
		Intent next = Phone.launcher();
		for (int screen = 1; next != null && screen <= 12; screen++) {
			Activity activity = Phone.launch(next);
			String name = activity.getClass().getSimpleName();
			show(screen, activity, new File(dir, String.format("%02d-%s.png", screen, name)));
			for (String tap : taps) {
				if (tap.startsWith(name + ":")) {
					System.out.println("   tap " + tap.substring(name.length() + 1));
					Phone.tap(activity, tap.substring(name.length() + 1));
				}
			}
			next = Phone.nextScreen();
		}
	}

	private static void show(int screen, Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== screen " + screen + ": " + activity.getClass().getName());
		for (String text : Phone.texts(root)) {
			System.out.println("   " + text);
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   " + png.getPath());
	}
}
