/*
 * Runs ZExChange.doCheck against a local HTTPS exchange server and checks the error code and
 * message passed to the listener, plus the parameters the server recorded. A fresh server is
 * started on port 8099 before each test and stopped after it. Every test redeems through redeem,
 * which keeps idling the main looper until the listener has filled in its result.
 */
package com.zm.exchange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;

import stubs.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class ZExChangeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ExchangeServer server;

	@Before
	public void startServer() throws Exception {
		// A new server for each test starts with an empty set of used codes, so a code redeemed in
		// one test is unused again in the next.
		server = new ExchangeServer(8099, Path.of("stubs/codes.txt"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	//calls doCheck as an app does, and idles the main looper until the listener is called
	private Object[] redeem(String excode) throws InterruptedException {
		// got[0] holds errcode and got[1] holds errMsg; a null got[0] means the listener has not
		// run yet.
		final Object[] got = new Object[2];
		ZExChange.getInstance().doCheck(app, "1001", "store", excode, (errcode, errMsg) -> {
			got[0] = errcode;
			got[1] = errMsg;
		});
		// Gives up after 20 seconds and returns the nulls, so a listener that never fires fails
		// the asserts instead of hanging the test.
		long end = System.currentTimeMillis() + 20000;
		while (got[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return got;
	}

	@Test
	public void redeemsCode() throws Exception {
		Object[] got = redeem("ZM2026A");
		assertEquals(0, got[0]);
		assertEquals("100 gold", got[1]);
		assertEquals("1001", server.lastCheck.getString("appid"));
		assertEquals("store", server.lastCheck.getString("channel"));
		assertEquals("ZM2026A", server.lastCheck.getString("excode"));
		assertEquals(app.getPackageName(), server.lastCheck.getString("package"));
	}

	@Test
	public void givesErrMsgOfUsedOrUnknownCode() throws Exception {
		// The first redeem of ZM2026B must succeed so that the second one hits the server's record
		// of used codes.
		assertEquals(0, redeem("ZM2026B")[0]);
		Object[] got = redeem("ZM2026B");
		assertEquals(4, got[0]);
		assertEquals("excode already used", got[1]);
		got = redeem("NOSUCHCODE");
		assertEquals(3, got[0]);
		assertEquals("unknown excode", got[1]);
	}

	@Test
	public void failsWhenServerIsDown() throws Exception {
		// Stopping first leaves nothing listening on the port, so the check request fails and the
		// listener is expected to get -1.
		server.stop();
		Object[] got = redeem("ZM2026A");
		assertEquals(-1, got[0]);
		assertEquals("excheck failed", got[1]);
	}
}
