package com.nornevik.wp.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.alibaba.commons.utils.ErrorInfo;
import com.alibaba.commons.utils.MD5Utils;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.AutoBackupContactSettingInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.samsung.multidevicecloud.contactssync.common.Preferences;
import com.samsung.multidevicecloud.contactssync.http.SyncServiceClient;
import com.samsung.multidevicecloud.contactssync.http.api.RecordsApi;
import com.samsung.multidevicecloud.contactssync.http.module.req.BackupRecordsReq;
import com.samsung.multidevicecloud.contactssync.http.module.req.SmsItem;
import com.samsung.multidevicecloud.contactssync.http.module.resp.ReqRecordsResp;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsChatterListResp.SmsChatterListRespItem;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SmsListResp.SmsListRespItem;
import com.samsung.multidevicecloud.contactssync.service.SyncContactsService;
import com.samsung.multidevicecloud.contactssync.tasks.SyncContactsListener;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.phone.CallLogProvider;
import standin.phone.ContactsProvider;
import standin.server.StandInServer;
import standin.server.SyncHandler;

/**
 * The backup jobs against the sync server stand-in and the phone's providers: call-log rows go up
 * from the observer on, the SMS and call-record screens' controller reads and deletes what the
 * server holds, contacts sync both ways as vCards, an expired access token is refreshed and a
 * server refusal reaches the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NorneVikApp.class)
public class BackupJobsTest {

    private static final long TIMEOUT_MS = 30000;

    private StandInServer mServer;
    private SyncHandler mSync;
    private Context mContext;
    private UserInfo mUser;
    private String mOtherPhoneToken;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start(0);
        mSync = SyncHandler.install(mServer);
        System.setProperty("nornevik.server", mServer.baseUrl());
        mContext = RuntimeEnvironment.getApplication();
        // the user has granted the permissions the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppInitializer.dispose();
        NornevikConfiguration.dispose();
        AppInitializer.getInstance().getUserInfoPreference().clearPreference();
        mUser = signIn();
        // the sync state is process-wide; a new sign-in starts it afresh, as logout does
        ContactsSyncUtils.initContactSync(mContext);
    }

    @After
    public void tearDown() {
        NornevikController.getInstance().onDestroy();
        mServer.stop();
        System.clearProperty("nornevik.server");
    }

    private UserInfo signIn() throws Exception {
        final BlockingQueue<Object[]> ends = new LinkedBlockingQueue<Object[]>();
        NornevikController controller = NornevikController.getInstance();
        controller.addListener(new NornevikListener() {
            @Override
            public void loginBySamsungTokenCallback(MessagingException result, int progress) {
                if (result != null || progress == 100) {
                    ends.add(new Object[] { result });
                }
            }
        });
        controller.loginBySamsungToken(mServer.baseUrl(), mServer.accounts.issueToken("ann@example.org"));
        Object[] end = ends.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertNotNull("no sign-in", end);
        assertNull(end[0]);
        return AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
    }

    /** Runs the main looper until count[0] reaches n. */
    private static void idleUntil(int[] count, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (count[0] < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(n, count[0]);
    }

    /** Waits until the controller's request with the running tag has ended. */
    private static void awaitEnded(NornevikLoadBackupDataController controller, String tag) throws InterruptedException {
        List<String> running = ReflectionHelpers.getField(controller, "mRunningList");
        Object lock = ReflectionHelpers.getField(controller, "mLock");
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            synchronized (lock) {
                if (!running.contains(tag)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(tag + " did not end");
    }

    private List<ReqRecordsResp.RecordItem> serverRecords() {
        ReqRecordsResp resp = SyncServiceClient.getInstance(mContext).getRecordsApi().reqRecords("gt", 0, 0, 50);
        assertEquals(0, resp.getCode());
        return Arrays.asList(resp.getItems());
    }

    @Test
    public void newCallLogRowsGoUpOnceFromTheObserver() throws Exception {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        AutoBackupContactSettingInfo backup = AppInitializer.getInstance().getUserInfoPreference()
                .getAutoBackupContactSettingInfo();
        backup.setOpenAutoBackupCallRecord(true);
        // one backup run per change the observer sees
        final int[] runs = { 0 };
        RecordBackupManager.getInstance().addListener(new RecordBackupManager.RecordBackupListener() {
            @Override
            public void onBackupStart() {
            }

            @Override
            public void onBackupFinish() {
                runs[0]++;
            }

            @Override
            public void onBackupFailed(int errorCode) {
            }

            @Override
            public void onBackupProgress(int progress) {
            }
        });
        RecordObserver.getInstance().startObserving();

        call("5550100", "Ann", CallLog.Calls.INCOMING_TYPE, 1000L, 61);
        call("5550101", null, CallLog.Calls.OUTGOING_TYPE, 2000L, 5);
        long last = call("5550102", null, CallLog.Calls.MISSED_TYPE, 3000L, 0);
        idleUntil(runs, 3);

        assertEquals(last, backup.getLastBackupCallRecordId());
        List<ReqRecordsResp.RecordItem> records = serverRecords();
        assertEquals(3, records.size());
        // latest first; the app's types: missed 0, outgoing 1, incoming 2
        assertEquals("5550102", records.get(0).getCaller_number());
        assertEquals(0, records.get(0).getCall_type());
        assertEquals(1, records.get(1).getCall_type());
        assertEquals("Ann", records.get(2).getCaller_displayname());
        assertEquals(2, records.get(2).getCall_type());
        assertEquals(61, records.get(2).getSpend_time());

        // the next run starts after the marker
        long next = call("5550103", null, CallLog.Calls.INCOMING_TYPE, 4000L, 9);
        idleUntil(runs, 4);
        assertEquals(next, backup.getLastBackupCallRecordId());
        assertEquals(4, serverRecords().size());
        RecordObserver.getInstance().stopObserving();
    }

    private long call(String number, String name, int type, long date, int duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        return ContentUris.parseId(mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values));
    }

    /** The final callbacks of the controller: {name, exception, value, hasNext}. */
    private final BlockingQueue<Object[]> mLoaded = new LinkedBlockingQueue<Object[]>();

    private final NornevikLoadBackupDataListener mScreen = new NornevikLoadBackupDataListener() {
        @Override
        public void getSmsListContactsCallback(MessagingException e, int progress, int type, boolean refreshing,
                boolean hasNext, ArrayList<SmsListRespItem> items) {
            loaded("contacts", e, progress, items, hasNext);
        }

        @Override
        public void getSmsListUnknownCallback(MessagingException e, int progress, int type, boolean refreshing,
                boolean hasNext, ArrayList<SmsListRespItem> items) {
            loaded("unknown", e, progress, items, hasNext);
        }

        @Override
        public void getSmsChatterListCallback(MessagingException e, int progress, boolean refresh, boolean hasNext,
                ArrayList<SmsChatterListRespItem> items) {
            loaded("chatter", e, progress, items, hasNext);
        }

        @Override
        public void searchSmsCallback(MessagingException e, int progress, ArrayList<SmsListRespItem> items) {
            loaded("search", e, progress, items, false);
        }

        @Override
        public void deleteSmsListCallback(MessagingException e, int type, int progress, boolean ok) {
            loaded("deleteSessions", e, progress, ok, false);
        }

        @Override
        public void deleteSmsChatterListCallback(MessagingException e, int progress, boolean ok) {
            loaded("deleteSms", e, progress, ok, false);
        }

        @Override
        public void getCallRecordCallback(MessagingException e, int progress, boolean hasNext,
                ArrayList<ReqRecordsResp.RecordItem> items) {
            loaded("records", e, progress, items, hasNext);
        }

        @Override
        public void deleteCallRecordCallback(MessagingException e, int progress, boolean ok) {
            loaded("deleteRecords", e, progress, ok, false);
        }
    };

    private void loaded(String name, MessagingException e, int progress, Object value, boolean hasNext) {
        if (progress == 1) {
            mLoaded.add(new Object[] { name, e, value, hasNext });
        }
    }

    /** The value of the next final callback, which must be name's and succeed. */
    @SuppressWarnings("unchecked")
    private <T> T loaded(String name) throws InterruptedException {
        Object[] end = mLoaded.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertNotNull(name + " did not end", end);
        assertEquals(name, end[0]);
        assertNull(name + " failed", end[1]);
        return (T) end[2];
    }

    private static SmsItem sms(String number, String name, String content, long time, int type) {
        SmsItem sms = new SmsItem();
        sms.setChatter_number(number);
        sms.setChatter_displayname(name);
        sms.setContent(content);
        sms.setSend_time(time);
        sms.setChatter_type(type);
        sms.setMsg_key("phone1-" + time);
        return sms;
    }

    @Test
    public void screensReadAndDeleteWhatTheServerHolds() throws Exception {
        SyncServiceClient client = SyncServiceClient.getInstance(mContext);
        assertEquals(0, client.getSmsApi().reqBackupSms(Arrays.asList(
                sms("5550100", "Bob", "lunch at noon?", 1000L, 1),
                sms("5550100", "Bob", "yes, lunch", 2000L, 2),
                sms("5550100", "Bob", "see you", 3000L, 1),
                sms("10086", null, "your bill", 2500L, 1))).getCode());
        BackupRecordsReq call = new BackupRecordsReq();
        call.setCaller_number("5550100");
        call.setCall_time(5000L);
        call.setCall_type(2);
        BackupRecordsReq missed = new BackupRecordsReq();
        missed.setCaller_number("10086");
        missed.setCall_time(6000L);
        assertFalse(client.getRecordsApi().reqBackupRecords(new ArrayList<BackupRecordsReq>(Arrays.asList(call, missed)))
                .isErrors());
        NornevikLoadBackupDataController screens = NornevikLoadBackupDataController.getInstance();

        screens.getSmsList(0, 1, mScreen);
        List<SmsListRespItem> contacts = loaded("contacts");
        assertEquals(1, contacts.size());
        assertEquals("see you", contacts.get(0).getContent());
        screens.getSmsList(0, 0, mScreen);
        List<SmsListRespItem> unknown = loaded("unknown");
        assertEquals("10086", unknown.get(0).getChatter_number());
        assertEquals(1, unknown.size());

        // the conversation's latest page before a time, oldest first
        screens.getSmsChatterList(false, 3010L, "5550100", mScreen);
        List<SmsChatterListRespItem> chat = loaded("chatter");
        assertEquals(3, chat.size());
        assertEquals("lunch at noon?", chat.get(0).getContent());
        screens.searchSms("LUNCH", mScreen);
        assertEquals(2, this.<List<?>> loaded("search").size());

        screens.deleteSmsChatterList("5550100", new ArrayList<String>(Arrays.asList(chat.get(0).getSms_id())), mScreen);
        assertTrue(this.<Boolean> loaded("deleteSms"));
        screens.getSmsChatterList(false, 3010L, "5550100", mScreen);
        assertEquals(2, this.<List<?>> loaded("chatter").size());
        screens.deleteSmsList(new ArrayList<String>(Arrays.asList("10086")), 0, mScreen);
        assertTrue(this.<Boolean> loaded("deleteSessions"));
        screens.getSmsList(0, 0, mScreen);
        assertEquals(0, this.<List<?>> loaded("unknown").size());

        screens.getCallRecord(false, 0, 0, 10, mScreen);
        List<ReqRecordsResp.RecordItem> records = loaded("records");
        assertEquals(Arrays.asList("10086", "5550100"),
                Arrays.asList(records.get(0).getCaller_number(), records.get(1).getCaller_number()));
        screens.delCallRecordList(new ArrayList<String>(Arrays.asList(records.get(0).getRid())), mScreen);
        assertTrue(this.<Boolean> loaded("deleteRecords"));
        screens.getCallRecord(false, 0, 0, 10, mScreen);
        assertEquals(1, this.<List<?>> loaded("records").size());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshed() throws Exception {
        RecordsApi records = SyncServiceClient.getInstance(mContext).getRecordsApi();
        assertEquals(0, records.reqRecords("gt", 0, 0, 10).getCode());
        Preferences preferences = Preferences.getPreferences(mContext);
        String expired = preferences.getAccessToken();
        mSync.expireAccessTokens();

        assertEquals(0, records.reqRecords("gt", 0, 0, 10).getCode());
        assertNotEquals(expired, preferences.getAccessToken());
    }

    @Test
    public void aServerRefusalReachesTheScreen() throws Exception {
        NornevikLoadBackupDataController screens = NornevikLoadBackupDataController.getInstance();
        screens.getCallRecord(false, 0, 0, 10, mScreen);
        loaded("records");
        // the request holds its tag until its runnable ends, after the callback: a second one
        // before that is refused without a callback
        awaitEnded(screens, "get_callrecord_list");
        // signed out on the data server: the sync server refuses the session's token (4006) and
        // the session itself (4001)
        mServer.accounts.closeSession(mUser.getSid());

        screens.getCallRecord(false, 0, 0, 10, mScreen);
        Object[] end = mLoaded.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertEquals("records", end[0]);
        assertNotNull(end[1]);
    }

    /* ---------------------------------------------------------------- contacts */

    private static final String BOB = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob King\r\nN:King;Bob;;;\r\n"
            + "TEL;TYPE=cell:%s\r\nEND:VCARD\r\n";

    /** A call to the sync server as the user's other phone makes it. */
    private JSONObject otherPhone(String method, String path, String body) throws Exception {
        if (mOtherPhoneToken == null) {
            mOtherPhoneToken = http("POST", "/sync/auth",
                    "grant_type=auth_data&uid=" + mUser.getUid() + "&session_id=" + mUser.getSid()).getString("access_token");
        }
        return http(method, path, body);
    }

    private JSONObject http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        String time = String.valueOf(System.currentTimeMillis());
        connection.setRequestProperty("X-DEVICE-ID", "phone2");
        connection.setRequestProperty("X-REQUEST-SIGN",
                MD5Utils.getMD5String("YOUR_SIGN_SECRET" + "phone2" + time + "YOUR_SIGN_SECRET") + "," + time);
        if (mOtherPhoneToken != null) {
            connection.setRequestProperty("X-ACCESS-TOKEN", mOtherPhoneToken);
        }
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            text.write(buffer, 0, n);
        }
        JSONObject reply = new JSONObject(text.toString("UTF-8"));
        assertEquals(reply.toString(), 0, reply.getInt("code"));
        return reply;
    }

    /** Adds a contact to the phone as its contacts app does. */
    private void addContact(String given, String family, String number) {
        ContentResolver cr = mContext.getContentResolver();
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, raw);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        cr.insert(Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, raw);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        cr.insert(Data.CONTENT_URI, phone);
    }

    /** The phone's contacts: display name to number. */
    private Map<String, String> phoneContacts() {
        Map<Long, String> names = new HashMap<Long, String>();
        Map<String, String> contacts = new HashMap<String, String>();
        Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI, null, null, null, Data.MIMETYPE);
        while (c.moveToNext()) {
            long raw = c.getLong(c.getColumnIndex(Data.RAW_CONTACT_ID));
            if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndex(Data.MIMETYPE)))) {
                names.put(raw, c.getString(c.getColumnIndex(StructuredName.DISPLAY_NAME)));
            } else {
                assertNull("two numbers for " + names.get(raw), contacts.put(names.get(raw), c.getString(c.getColumnIndex(Phone.NUMBER))));
            }
        }
        c.close();
        return contacts;
    }

    /** The server's live contacts by formatted name. */
    private Map<String, JSONObject> serverContacts() throws Exception {
        Map<String, JSONObject> contacts = new HashMap<String, JSONObject>();
        JSONArray items = otherPhone("GET", "/sync/contacts?limit=100", null).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            String vcard = items.getJSONObject(i).getString("vcard");
            contacts.put(vcard.replaceAll("(?s).*\nFN[^:]*:([^\r\n]*).*", "$1"), items.getJSONObject(i));
        }
        return contacts;
    }

    /** Runs a sync as the contacts screen starts it, through SyncContactsService. */
    private void sync() throws Exception {
        final BlockingQueue<Object> ends = new LinkedBlockingQueue<Object>();
        SyncContactsListener listener = new SyncContactsListener() {
            @Override
            public void onSyncProgressUpdate(int progress) {
            }

            @Override
            public void onSyncError(ErrorInfo error) {
                ends.add(error.getErrorCode() + " " + error.getErrorDesc());
            }

            @Override
            public void onSyncFinish() {
                ends.add(Boolean.TRUE);
            }
        };
        SyncContactsService.addSyncContactsListener(listener);
        Robolectric.buildService(SyncContactsService.class).create().get().startContactsSync();
        assertEquals(Boolean.TRUE, ends.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        // the service walks its listener list after the callback: change it only once it is done
        while (SyncContactsService.isRunning()) {
            Thread.sleep(10);
        }
        SyncContactsService.removeSyncContactsListener(listener);
    }

    @Test
    public void contactsSyncBothWaysAsVCards() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContactsSyncUtils.setAutoSyncContacts(mContext, true, null);
        String bobCid = otherPhone("POST", "/sync/contacts",
                new JSONObject().put("items", new JSONArray().put(new JSONObject().put("vcard", String.format(BOB, "5550199"))))
                        .toString()).getJSONArray("items").getJSONObject(0).getString("cid");
        addContact("Ann", "Lee", "5550100");

        sync();
        Map<String, JSONObject> server = serverContacts();
        assertEquals(2, server.size());
        String ann = server.get("Ann Lee").getString("vcard");
        assertTrue(ann, ann.contains(":Lee;Ann;") && ann.contains("5550100"));
        // both got the keys this phone gave them
        assertFalse(server.get("Ann Lee").optString("lookup_key").isEmpty());
        assertFalse(server.get("Bob King").optString("lookup_key").isEmpty());
        Map<String, String> phone = new HashMap<String, String>();
        phone.put("Ann Lee", "5550100");
        phone.put("Bob King", "5550199");
        assertEquals(phone, phoneContacts());

        // Bob changes on the other phone, Carol is added on this one
        otherPhone("POST", "/sync/contacts", new JSONObject().put("items", new JSONArray()
                .put(new JSONObject().put("cid", bobCid).put("vcard", String.format(BOB, "5550177")))).toString());
        addContact("Carol", "Diaz", "5550123");
        sync();
        phone.put("Bob King", "5550177");
        phone.put("Carol Diaz", "5550123");
        assertEquals(phone, phoneContacts());
        server = serverContacts();
        assertEquals(3, server.size());
        assertTrue(server.get("Carol Diaz").getString("vcard").contains("5550123"));
    }
}
