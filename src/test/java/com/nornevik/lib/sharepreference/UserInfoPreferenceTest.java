package com.nornevik.lib.sharepreference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The signed-in state and the settings as the app reads them after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NorneVikApp.class)
public class UserInfoPreferenceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The configuration outlives a test; the next one binds to this test's application.
        NornevikConfiguration.dispose();
    }

    /**
     * What a new process sees: a fresh configuration over the same file.
     */
    private UserInfoPreference reload(UserInfoPreference before) {
        NornevikConfiguration.dispose();
        UserInfoPreference after = NornevikConfiguration.getInstance(mContext).getUserInfoPreference();
        assertNotSame(before, after);
        return after;
    }

    private UserInfoPreference signIn() {
        UserInfoPreference pref = NornevikConfiguration.getInstance(mContext).getUserInfoPreference();
        UserInfo user = pref.getUserInfo();
        user.setUid("1001");
        user.setSid("s-1");
        user.setloginName("ann@example.org");
        user.setUserPassword("secret");
        user.setDownLoadUrl(new String[] { "http://d0", "http://d1" });
        user.mIsVip = true;
        user.mVipEndTime = 4102444800L;
        pref.getUserspaceInfo().setTotal(10737418240L);
        pref.getAutoBackupSettingInfo().setOpenAutoBackup(true);
        pref.getAutoBackupSettingInfo().setNetLimit(1);
        pref.getAutoBackupSettingInfo().setAutoUploadDir("/Camera Ü");
        pref.getAutoBackupContactSettingInfo().setLastBackupSmsId(77);
        pref.getUserSettingInfo().setPin_open(true);
        pref.getHawanaReturnedTokenInfo().setRefresh_token("rt");
        pref.save();
        return pref;
    }

    @Test
    public void theSessionAndTheSettingsSurviveARestart() {
        UserInfoPreference pref = reload(signIn());
        UserInfo user = pref.getUserInfo();

        assertTrue(user.isLogin());
        assertEquals("1001", user.getUid());
        assertEquals("ann@example.org", user.getloginName());
        assertNull("the password is never stored", user.getUserPassword());
        assertArrayEquals(new String[] { "http://d0", "http://d1" }, user.getDownLoadUrl());
        assertTrue(user.mIsVip);
        assertEquals(4102444800L, user.mVipEndTime);
        assertEquals(10737418240L, pref.getUserspaceInfo().getTotal());
        assertTrue(pref.getAutoBackupSettingInfo().isOpenAutoBackup());
        assertEquals(1, pref.getAutoBackupSettingInfo().getNetLimit());
        assertEquals("/Camera Ü", pref.getAutoBackupSettingInfo().getAutoUploadDir());
        assertEquals(77, pref.getAutoBackupContactSettingInfo().getLastBackupSmsId());
        assertTrue(pref.getUserSettingInfo().isPin_open());
        assertEquals("rt", pref.getHawanaReturnedTokenInfo().getRefresh_token());
    }

    @Test
    public void clearingSignsOutAndTheSavedStateStaysSignedOut() {
        UserInfoPreference pref = signIn();
        pref.clearPreference();
        assertFalse(pref.getUserInfo().isLogin());
        assertFalse(pref.getAutoBackupSettingInfo().isOpenAutoBackup());
        assertEquals(30, pref.getAutoBackupSettingInfo().getElectricLimit());

        pref.save();
        pref = reload(pref);
        assertFalse(pref.getUserInfo().isLogin());
        assertNull(pref.getUserInfo().getloginName());
        assertNull(pref.getUserInfo().getDownLoadUrl());
        assertFalse(pref.getUserSettingInfo().isPin_open());
        assertEquals(0, pref.getAutoBackupSettingInfo().getNetLimit());
        assertNull(pref.getHawanaReturnedTokenInfo().getRefresh_token());

        pref.getUserInfo().setUid("1002");
        pref.getUserInfo().setSid("s-2");
        pref.getUserInfo().setloginName("bob@example.org");
        pref.getUserInfo().logout();
        pref.save();
        UserInfo user = reload(pref).getUserInfo();
        assertFalse("a sign-out ends the session", user.isLogin());
        assertEquals("the sign-out keeps the name its data is filed under", "bob@example.org", user.getloginName());
    }

    @Test
    public void anAccountsSavedSettingsComeBackWhenItSignsInAgain() {
        UserInfoPreference pref = signIn();
        // the app makes its backup folder at the start
        new File(Const.PATH_DIR_BACKUP).mkdirs();
        NornevikConfiguration.getInstance(mContext).savePref();
        // another account's settings take the store in between
        pref.getAutoBackupSettingInfo().setOpenAutoBackup(false);
        pref.save();

        assertTrue(NornevikConfiguration.getInstance(mContext).cavePref("ann@example.org"));
        pref = NornevikConfiguration.getInstance(mContext).getUserInfoPreference();
        assertTrue(pref.getAutoBackupSettingInfo().isOpenAutoBackup());
        assertEquals("/Camera Ü", pref.getAutoBackupSettingInfo().getAutoUploadDir());
    }

}
