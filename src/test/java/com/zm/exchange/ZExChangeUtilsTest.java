/*
 * Tests ZExChangeUtils' static helpers and the device and app info held by the instance that
 * getInfo returns. Robolectric shadows supply the phone identity, screen configuration and package
 * data. That instance is kept in a static field named phoneinfo, so each test first clears it by
 * reflection, making getInfo read the state the test has just set up.
 */
package com.zm.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ZExChangeUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	//the static instance lives on between tests: start each from none
	@Before
	public void forgetInstance() throws Exception {
		// Setting a static field takes null as the target object; this throws NoSuchFieldException
		// if the field is renamed.
		Field f = ZExChangeUtils.class.getDeclaredField("phoneinfo");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void readsPhoneIdentity() {
		// The permission and all three ids are set before this test's first getInfo call, since
		// the asserts expect the instance to report exactly these values.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
		tm.setDeviceId("356938035643809");
		tm.setSubscriberId("460001234567890");
		tm.setSimSerialNumber("89860012345678901234");
		ZExChangeUtils info = ZExChangeUtils.getInfo(app);
		assertEquals("356938035643809", info.getImei());
		assertEquals("460001234567890", info.getImsi());
		assertEquals("89860012345678901234", info.getIccid());
	}

	@Test
	public void kongRules() {
		// beKong treats null and whitespace-only text as empty but not "0"; beKongWith0 also
		// counts a trimmed "0" as empty, while "10" still is not.
		assertTrue(ZExChangeUtils.beKong(null));
		assertTrue(ZExChangeUtils.beKong("  "));
		assertFalse(ZExChangeUtils.beKong("0"));
		assertTrue(ZExChangeUtils.beKongWith0(null));
		assertTrue(ZExChangeUtils.beKongWith0(" "));
		assertTrue(ZExChangeUtils.beKongWith0(" 0 "));
		assertFalse(ZExChangeUtils.beKongWith0("10"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void readsScreenMetrics() {
		ZExChangeUtils info = ZExChangeUtils.getInfo(app);
		assertEquals("720", info.getScreenWidth());
		assertEquals("1280", info.getScreenHeight());
		assertEquals("2.0", info.getScreenDensity());
		assertEquals("320", info.getScreenDensityDpi());
	}

	@Test
	public void readsAppVersion() {
		PackageInfo pi = new PackageInfo();
		pi.packageName = app.getPackageName();
		pi.versionName = "2.3.1";
		pi.versionCode = 23;
		// Installing a PackageInfo under the app's own package name makes the package manager
		// report versionName 2.3.1 and versionCode 23 for it, which both getAppVersion and the
		// instance's getters are expected to return.
		shadowOf(app.getPackageManager()).installPackage(pi);
		assertEquals("2.3.1", ZExChangeUtils.getAppVersion(app));
		ZExChangeUtils info = ZExChangeUtils.getInfo(app);
		assertEquals(23, info.getApkVersion());
		assertEquals("2.3.1", info.getAppstoreVer());
	}

	@Test
	public void readsAppIntegers() {
		// Reporting the package name "android" makes getInteger, as the asserts expect, find names
		// among the framework's integer resources, where config_shortAnimTime exists; a name that
		// is not there gives 0.
		ContextWrapper framework = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "android";
			}
		};
		ZExChangeUtils info = ZExChangeUtils.getInfo(framework);
		int shortAnim = Resources.getSystem().getInteger(android.R.integer.config_shortAnimTime);
		assertEquals(shortAnim, info.getInteger("config_shortAnimTime"));
		assertEquals(0, info.getInteger("no_such_integer"));
		assertEquals(0, info.getAppletID());
	}
}
