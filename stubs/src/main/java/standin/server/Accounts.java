package standin.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the account service: the users, the sign-in tokens issued to them and the
 * sessions the data server opens for them. Shared by every handler of StandInServer.
 */
public class Accounts {

	/** A user of the stand-in. */
	public static class User {
		public final String name;
		public final String uid;

		User(String name, String uid) {
			this.name = name;
			this.uid = uid;
		}
	}

	private final Map<String, User> mUsers = new HashMap<String, User>();
	private final Map<String, User> mTokens = new HashMap<String, User>();
	private final Map<String, User> mSessions = new HashMap<String, User>();
	private final Set<String> mExpired = new HashSet<String>();

	/**
	 * Issues a new sign-in token for the named user, creating the user on first use.
	 */
	public synchronized String issueToken(String name) {
		User user = mUsers.get(name);
		if (user == null) {
			user = new User(name, String.valueOf(100000 + mUsers.size()));
			mUsers.put(name, user);
		}
		String token = UUID.randomUUID().toString();
		mTokens.put(token, user);
		return token;
	}

	/** The user a token was issued to, or null for an unknown or revoked token. */
	public synchronized User userOfToken(String token) {
		return token == null ? null : mTokens.get(token);
	}

	/** Makes a token unknown, as when it expires. */
	public synchronized void revoke(String token) {
		mTokens.remove(token);
	}

	/** Opens a session (sid) for the user, as a sign-in on the data server does. */
	public synchronized String openSession(User user) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		mSessions.put(sid, user);
		return sid;
	}

	/** The user of an open session, or null for an unknown, closed or expired sid. */
	public synchronized User userOfSession(String sid) {
		return sid == null ? null : mSessions.get(sid);
	}

	/** Whether sid named a session that has expired (rather than one never opened or closed). */
	public synchronized boolean isExpired(String sid) {
		return mExpired.contains(sid);
	}

	/** Ends a session, as a sign-out does. */
	public synchronized void closeSession(String sid) {
		mSessions.remove(sid);
	}

	/** Ends a session as its timeout does; tests call it to meet an expired session. */
	public synchronized void expireSession(String sid) {
		if (mSessions.remove(sid) != null) {
			mExpired.add(sid);
		}
	}
}
