package com.nornevik.lib.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.entity.hawana.HawanaReturnedTokenInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.parsers.hawana.HawanaReturnedTokenInfoParser;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.sharepreference.UserInfoPreference;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The parsers written for the KB_DATA_PORT and OAuth replies, fed the text a server sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NorneVikApp.class)
public class ServerReplyParsersTest {

    private UserInfoPreference mPreference;

    @Before
    public void setUp() {
        // Singletons outlive a test; the next ones bind to this test's application.
        AppInitializer.dispose();
        NornevikConfiguration.dispose();
        mPreference = AppInitializer.getInstance().getUserInfoPreference();
        mPreference.clearPreference();
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static <T extends NornevikType> T parse(AbstractParser<T> parser, String reply) throws Exception {
        return parser.parse(AbstractParser.createJsonArray(
                new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void aLoginReplyFillsTheStoredUserAndALookupByIdLeavesTheSession() throws Exception {
        String login = "{\"ERRNO\":0,\"DATA\":{\"uid\":\"1001\",\"sid\":\"s-1\",\"loginName\":\"ann@example.org\","
                + "\"optCode\":\"0\",\"username\":\"" + b64("Änne") + "\",\"emailStatus\":1,"
                + "\"downUrlList\":[\"http://d0\",\"http://d1\"],\"upUrlList\":[\"http://u0\"],"
                + "\"extra\":{\"nested\":[1,2]},\"upgradeType\":2,\"upgradeNote\":\"" + b64("fixes") + "\","
                + "\"isVip\":\"1\",\"vipEndTime\":4102444800,\"medalSpaceType\":100}}";
        UserInfo user = parse(new UserInfoParser(), login);

        assertSame("the preferences' own user is filled", mPreference.getUserInfo(), user);
        assertEquals(0, user.getErrno());
        assertTrue(user.isLogin());
        assertEquals("Änne", user.getUsername());
        assertEquals("http://d1", user.getDownLoadUrl(1));
        assertNull(user.getDownLoadUrl(2));
        assertArrayEquals(new String[] { "http://u0" }, user.getUploadUrlList());
        assertEquals(2, user.getUpgradeType());
        assertEquals("fixes", user.getUpgradeNote());
        assertTrue(user.mIsVip);
        assertEquals(100, user.mMedal_SapceType);

        UserInfoParser byId = new UserInfoParser();
        byId.setType(UserInfoParser.USERINFO_BY_ID);
        parse(byId, "{\"DATA\":{\"uid\":\"other\",\"sid\":\"x\",\"downUrlList\":[\"http://elsewhere\"],"
                + "\"phoneStatus\":1,\"picCount\":42,\"picSpace\":9000},\"ERRNO\":0}");
        assertEquals("1001", user.getUid());
        assertEquals("s-1", user.getSid());
        assertEquals("http://d0", user.getDownLoadUrl(0));
        assertEquals(1, user.getphoneStatus());
        assertEquals(42, user.getPicCount());
        assertEquals(9000, user.getPicSpace());
    }

    @Test
    public void anErrorReplyCarriesItsNumberToTheListenerAndLeavesTheStoredValues() throws Exception {
        UserInfo user = parse(new UserInfoParser(), "{\"ERRNO\":0,\"DATA\":{\"uid\":\"7\",\"sid\":\"s\"}}");
        parse(new UserInfoParser(), "{\"ERRNO\":16802}");
        assertEquals(16802, user.getErrno());
        assertEquals("7", user.getUid());
        MessagingException failure = new MessagingException(user);
        assertEquals(9, failure.getExceptionType());
        assertEquals(16802, failure.getStateNo());

        HawanaReturnedTokenInfoParser tokenParser = new HawanaReturnedTokenInfoParser();
        HawanaReturnedTokenInfo token = parse(tokenParser, "{\"access_token\":\"at\",\"refresh_token\":\"rt\","
                + "\"expire_in\":3600,\"re_expire_in\":86400,\"member_id\":\"m1\",\"username\":\"ann\"}");
        assertSame(mPreference.getHawanaReturnedTokenInfo(), token);
        assertEquals(0, token.getErrno());
        assertEquals("at", token.getAccess_token());
        parse(tokenParser, "{\"error\":\"invalid_grant\",\"error_code\":40005,\"error_description\":\"bad\"}");
        assertEquals(40005, token.getErrno());
        assertEquals("at", token.getAccess_token());
        assertEquals("rt", token.getRefresh_token());
    }

    @Test
    public void aFolderListingKeepsEveryPositionalEntryAndTheAccountSpace() throws Exception {
        String reply = "{\"ERRNO\":0,\"DATA\":{\"status\":1,\"modiTime\":1700000000,\"total\":10737418240,"
                + "\"used\":2048,\"fList\":["
                + "[\"" + b64("Fotos Ü") + "\",\"1\",\"x\",\"y\",\"\",\"0\",\"1690000000\",\"0\",\"0\",\"1690000000\",\"\"],"
                + "[\"" + b64("a.txt") + "\",\"0\",\"x\",\"y\",\"GC1\",\"5000000000\",\"1690000001\",\"s9\",\"1\","
                + "\"1690000002\",\"dj-1\"]]}}";
        UserSpaceInfo space = parse(new UserSpaceInfoParser(), reply);

        assertEquals(0, space.getErrno());
        assertEquals(1, space.getStatus());
        assertEquals(1700000000L, space.getModiTime());
        assertEquals(2, space.getFileInfo().size());
        NornevikContent.File folder = space.getFileInfo().get(0).conversionsToFile();
        assertEquals("Fotos Ü", folder.fileName);
        assertEquals(1, folder.fileType);
        assertEquals("a folder keeps no date", 0, folder.lastModifyDate);
        FileInfo file = space.getFileInfo().get(1);
        NornevikContent.File row = file.conversionsToFile();
        assertEquals("a.txt", row.fileName);
        assertEquals("GC1", row.gcid);
        assertEquals(5000000000L, row.fileLength);
        assertEquals(1690000001L, row.lastModifyDate);
        assertEquals("s9", row.shareId);
        assertEquals(1, row.hostId);
        assertEquals(1690000002L, row.fileLastModifyDate);
        assertEquals("dj-1", row.djangoId);
        assertEquals(10737418240L, mPreference.getUserspaceInfo().getTotal());
        assertEquals(2048, mPreference.getUserspaceInfo().getUsed());

        UserSpaceInfo unchanged = parse(new UserSpaceInfoParser(), "{\"ERRNO\":0,\"DATA\":{\"status\":0}}");
        assertEquals(0, unchanged.getStatus());
        assertNull(unchanged.getFileInfo());
        assertEquals(10107, parse(new UserSpaceInfoParser(), "{\"ERRNO\":10107}").getErrno());
    }

    @Test
    public void aMalformedReplyEndsInTheParseException() throws Exception {
        try {
            parse(new UserSpaceInfoParser(), "{\"ERRNO\":0,\"DATA\":{\"status\":1,\"fList\":[[\"YQ==\",\"0\"");
            fail("a truncated reply was accepted");
        } catch (NornevikParseException expected) {
        }
        try {
            parse(new UserInfoParser(), "<html>502 Bad Gateway</html>");
            fail("an HTML page was accepted");
        } catch (NornevikParseException expected) {
        }
        assertFalse(mPreference.getUserInfo().isLogin());
    }

}
