package standin;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.server.StandInServer;

/**
 * A test class that runs the app on the phone: the server stand-in runs, with the app's addresses
 * pointed at it, from before the app starts until the class's tests are done.
 */
public abstract class OnPhone {

	protected static StandInServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = Phone.startServer();
	}

	@AfterClass
	public static void stopServer() {
		Phone.stopServer(sServer);
	}
}
