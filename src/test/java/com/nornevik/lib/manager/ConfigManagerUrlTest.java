package com.nornevik.lib.manager;

import static org.junit.Assert.assertEquals;

import com.nornevik.lib.Environment;

import org.junit.After;
import org.junit.Test;

/**
 * Which server the addresses of ConfigManager.API reach: the environment's host, or the one
 * server named by the "nornevik.server" setting.
 */
public class ConfigManagerUrlTest {

	@After
	public void clearSetting() {
		System.clearProperty(ConfigManager.SERVER_PROPERTY);
	}

	@Test
	public void eachEnvironmentHasItsOwnHost() {
		assertEquals("https://api.example", ConfigManager.getServer(Environment.RELEASE));
		assertEquals("https://daily.api.example", ConfigManager.getServer(Environment.DAILY));
		assertEquals("https://pre.api.example", ConfigManager.getServer(Environment.PRERELEASE));
	}

	@Test
	public void theServerSettingReplacesTheHostOfEveryAddress() {
		System.setProperty(ConfigManager.SERVER_PROPERTY, " http://127.0.0.1:8080/ ");
		for (Environment env : Environment.values()) {
			assertEquals("http://127.0.0.1:8080", ConfigManager.getServer(env));
		}
		assertEquals("http://127.0.0.1:8080/kb/data", ConfigManager.API.KB_DATA_PORT.getURL());
		assertEquals("http://127.0.0.1:8080/kb/share/", ConfigManager.API.KB_SHARE_URL.getURL());
		assertEquals("http://127.0.0.1:8080/oauth/token", ConfigManager.API.HAWANA_OAUTH_URL.getURL());
		assertEquals("http://127.0.0.1:8080/sync/sms/session", ConfigManager.API.SYNC_SERVER_SMS_SESSION.getURL());
		for (ConfigManager.API api : ConfigManager.API.values()) {
			assertEquals(api.name(), 0, api.getURL().indexOf("http://127.0.0.1:8080/"));
		}

		System.setProperty(ConfigManager.SERVER_PROPERTY, "");
		assertEquals("https://api.example/kb/data", ConfigManager.API.KB_DATA_PORT.getURL());
	}
}
