package com.nornevik.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nornevik.wp.activity.LockScreenActivity;
import com.nornevik.wp.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.OnPhone;
import standin.Phone;

/**
 * The start from the launcher: the sign-in with the phone's account, the PIN lock, and the start
 * on a phone without the sign-in app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends OnPhone {

	/** Signs in from the launcher; the files tab (the first start also shows its guide over it). */
	private static MainActivity signIn() throws Exception {
		Phone.follow(Phone.launcher(), "SamsungLogin:btn_login", "AutoBackupContactSetting:tv_later");
		return Phone.shown(MainActivity.class);
	}

	@Test
	public void signingInShowsTheFilesTabWithTheUsersRootFolder() throws Exception {
		Phone.otherDevice(sServer, "addDir", new JSONObject().put("path", Phone.b64("/Holiday")));
		Phone.prepare(sServer, true);

		MainActivity main = signIn();

		assertTrue(Phone.texts(main.getWindow().getDecorView()).contains("Holiday"));
	}

	@Test
	public void aPinLocksTheNextStartAndOnlyTheRightPinOpensTheApp() throws Exception {
		Phone.prepare(sServer, true);
		MainActivity main = signIn();
		LockScreenActivity.actionConfigLockScreen(main);
		Activity config = Phone.launch(Phone.nextScreen());
		for (String key : "pin1 pin2 pin3 pin4 pin1 pin2 pin3 pin4".split(" ")) {
			Phone.tap(config, key);
		}
		Phone.leave();

		Activity lock = Phone.follow(Phone.launcher());
		assertEquals(LockScreenActivity.class, lock.getClass());
		for (String key : "pin0 pin0 pin0 pin0".split(" ")) {
			Phone.tap(lock, key);
		}
		assertNull(Phone.nextScreen());
		for (String key : "pin1 pin2 pin3 pin4".split(" ")) {
			Phone.tap(lock, key);
		}
		assertEquals(MainActivity.class.getName(), Phone.nextScreen().getComponent().getClassName());
	}

	@Test
	public void withoutTheSignInAppTheStartToastsAndFinishes() throws Exception {
		Phone.prepare(sServer, false);

		Activity main = Phone.follow(Phone.launcher());

		assertTrue(main.isFinishing());
		assertEquals(main.getString(com.samsung.multidevicecloud.R.string.message_no_samsung_account),
				ShadowToast.getTextOfLatestToast());
	}
}
