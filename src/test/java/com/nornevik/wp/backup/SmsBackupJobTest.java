package com.nornevik.wp.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.AutoBackupContactSettingInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.samsung.multidevicecloud.contactssync.http.SyncServiceClient;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsListResp;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.phone.ContactsProvider;
import standin.phone.SmsProvider;
import standin.server.StandInServer;
import standin.server.SyncHandler;

/**
 * SMS backup from the SMS observer on: new inbox and sent messages go up in batches of 100 with
 * the names the phone's contacts give their numbers, drafts stay, and the last-sent marker moves so
 * that the next run sends only what came after.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsBackupJobTest {

    private static final long TIMEOUT_MS = 30000;

    private StandInServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start(0);
        SyncHandler.install(mServer);
        System.setProperty("nornevik.server", mServer.baseUrl());
        mContext = RuntimeEnvironment.getApplication();
        // the user has granted the permissions the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppInitializer.dispose();
        NornevikConfiguration.dispose();
        AppInitializer.getInstance().getUserInfoPreference().clearPreference();
        final BlockingQueue<Object[]> ends = new LinkedBlockingQueue<Object[]>();
        NornevikController.getInstance().addListener(new NornevikListener() {
            @Override
            public void loginBySamsungTokenCallback(MessagingException result, int progress) {
                if (result != null || progress == 100) {
                    ends.add(new Object[] { result });
                }
            }
        });
        NornevikController.getInstance().loginBySamsungToken(mServer.baseUrl(), mServer.accounts.issueToken("ann@example.org"));
        assertNull(ends.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS)[0]);
        ContactsSyncUtils.initContactSync(mContext);
    }

    @After
    public void tearDown() {
        SmsBackupController.getInstance().onDestroy();
        NornevikController.getInstance().onDestroy();
        mServer.stop();
        System.clearProperty("nornevik.server");
    }

    private long sms(String address, String body, long date, int type) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.TYPE, type);
        return ContentUris.parseId(mContext.getContentResolver().insert(Uri.parse("content://sms"), values));
    }

    /** Runs the main looper until the backup finishes; the progress it reported. */
    private static List<Integer> backedUp(BlockingQueue<Integer> events) throws InterruptedException {
        List<Integer> progress = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Integer event = events.poll(50, TimeUnit.MILLISECONDS);
            if (event != null && event == -1) {
                return progress;
            } else if (event != null) {
                progress.add(event);
            }
        }
        throw new AssertionError("no backup end; progress " + progress);
    }

    private List<SmsListResp.SmsListRespItem> onServer(String keywords) {
        SmsListResp found = SyncServiceClient.getInstance(mContext).getSmsApi().searchSms(keywords);
        assertEquals(0, found.getCode());
        List<SmsListResp.SmsListRespItem> items = new ArrayList<SmsListResp.SmsListRespItem>();
        for (SmsListResp.SmsListRespItem item : found.getItems()) {
            items.add(item);
        }
        return items;
    }

    @Test
    public void newSmsGoUpInBatchesAndTheMarkerMoves() throws Exception {
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentResolver cr = mContext.getContentResolver();
        long bob = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, bob);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, "Bob");
        cr.insert(Data.CONTENT_URI, name);
        ContentValues number = new ContentValues();
        number.put(Data.RAW_CONTACT_ID, bob);
        number.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, "555-0100");
        cr.insert(Data.CONTENT_URI, number);
        AutoBackupContactSettingInfo backup = AppInitializer.getInstance().getUserInfoPreference()
                .getAutoBackupContactSettingInfo();
        backup.setOpenAutoBackupSms(true);
        final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
        SmsBackupController.getInstance().addListener(new BackupListener() {
            @Override
            public void onBackupStart() {
            }

            @Override
            public void onBackupProgress(int percent) {
                events.add(percent);
            }

            @Override
            public void onBackupFinish() {
                events.add(-1);
            }

            @Override
            public void onBackupFiled(int errorNo) {
                events.add(-2);
            }
        });
        SmsObserver.getInstance().startObserving();

        long last = 0;
        for (int i = 0; i < 150; i++) {
            last = sms(i % 2 == 0 ? "5550100" : "10086", "msg " + i, 1000L + i,
                    i % 3 == 0 ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_INBOX);
        }
        sms("5550100", "msg draft", 5000L, Telephony.Sms.MESSAGE_TYPE_DRAFT);
        // 100 of 150 is 66 %, then the rest
        assertEquals(Arrays.asList(66, 100), backedUp(events));
        assertEquals(last, backup.getLastBackupSmsId());
        List<SmsListResp.SmsListRespItem> stored = onServer("msg");
        assertEquals(150, stored.size());
        for (SmsListResp.SmsListRespItem item : stored) {
            assertEquals(item.getChatter_number().equals("5550100") ? "Bob" : null, item.getChatter_displayname());
        }

        long next = sms("10086", "msg late", 6000L, Telephony.Sms.MESSAGE_TYPE_INBOX);
        assertEquals(Arrays.asList(100), backedUp(events));
        assertEquals(next, backup.getLastBackupSmsId());
        assertEquals(151, onServer("msg").size());
        assertNotNull(onServer("late").get(0).getSms_id());
        assertTrue(onServer("draft").isEmpty());
        SmsObserver.getInstance().stopObserving();
    }
}
