/*
 * Exercises MainActivity with no sign-in screen: before each test HttpApi's user is set directly
 * to ann, with a server address on port 1 and a token. Tests seed vin rows through operateDB under
 * whichever user is current, build MainActivity, and read its TextViews and ToggleButtons to see
 * what it restored, started or scanned. The scan test runs ScanActivity from the intent
 * MainActivity started and hands its result back by hand.
 */
package velmetia.demo.activity_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import velmetia.demo.HttpApi;
import velmetia.demo.R;
import velmetia.demo.db.UserInfo;
import velmetia.demo.db.VinInfo;
import velmetia.demo.db.operateDB;

/** The timer screen as it opens for a signed-in user: restoring, starting, scanning. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void signIn() {
		signInAs("ann");
	}

	/**
	 * operateDB stamps each saved row with HttpApi's current username, so calling this before save
	 * decides who owns the row.
	 */
	private static void signInAs(String username) {
		UserInfo userInfo = new UserInfo();
		userInfo.setServerUrl("127.0.0.1:1");
		userInfo.setUsername(username);
		userInfo.setToken("t");
		HttpApi.setUserInfo(userInfo);
	}

	private static void save(String vin, String type, String start, String end, String status) {
		VinInfo vinInfo = new VinInfo();
		vinInfo.setVin(vin);
		vinInfo.setType(type);
		vinInfo.setStart_time(start);
		vinInfo.setEnd_time(end);
		vinInfo.setStatus(status);
		// Selecting on both vin and type makes a second save of the same pair replace the first.
		new operateDB(RuntimeEnvironment.getApplication()).saveVinInfo(vinInfo, " where vin='" + vin + "' and type='" + type + "'");
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static ToggleButton toggle(MainActivity main, int id) {
		return main.findViewById(id);
	}

	@Test
	public void openingRestoresThisUsersUnconfirmedRowsAndPurgesConfirmedOnes() {
		signInAs("bob");
		// Bob's running row must not show up for ann.
		save("BOB1", "mechanical-works", "2026-12-17 08:00:00", "", "0");
		signInAs("ann");
		save("ANN1", "body-works", "2026-12-17 09:00:00", "", "0");
		// Already confirmed, so opening should purge it rather than show it.
		save("ANN1", "prep-works", "2026-12-17 09:00:00", "2026-12-17 09:05:00", "1");
		// Stopped but unconfirmed, two and a half minutes long, so paint shows 150 seconds with
		// its toggle off.
		save("ANN2", "paint-works", "2026-12-17 10:00:00", "2026-12-17 10:02:30", "0");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// A running row, with an empty end, shows its start time and leaves its toggle checked.
		assertEquals("2026-12-17 09:00:00", text(main, R.id.body_time));
		assertTrue(toggle(main, R.id.body_button).isChecked());
		assertEquals("150", text(main, R.id.paint_time));
		assertFalse(toggle(main, R.id.paint_button).isChecked());
		assertEquals("ANN2", text(main, R.id.vin_textview));
		assertEquals("", text(main, R.id.mech_time));
		assertFalse(toggle(main, R.id.mech_button).isChecked());
		assertEquals("", text(main, R.id.prep_time));
		// Opening leaves no status 1 rows in the table.
		assertEquals(0, new operateDB(main).queryVinInfo(" where status=1").size());
	}

	@Test
	public void startingNeedsAVinThenSavesARunningRow() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ToggleButton body = toggle(main, R.id.body_button);
		// With no VIN, the click is undone, an error goes on the VIN field and nothing is saved.
		body.performClick();
		assertFalse(body.isChecked());
		assertEquals("Please Scan a Barcode", ((TextView) main.findViewById(R.id.vin_textview)).getError().toString());
		assertEquals(0, new operateDB(main).queryVinInfo("").size());

		((TextView) main.findViewById(R.id.vin_textview)).setText("VIN2");
		toggle(main, R.id.paint_button).performClick();

		String start = text(main, R.id.paint_time);
		// The pattern allows one- or two-digit month and day, as the "yyyy-M-d HH:mm:ss" format
		// produces.
		assertTrue(start, start.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{2}:\\d{2}:\\d{2}"));
		List<VinInfo> rows = new operateDB(main).queryVinInfo("where username='ann'");
		assertEquals(1, rows.size());
		VinInfo row = rows.get(0);
		// A freshly started row has an empty end time and status "0" until the server confirms it.
		assertEquals(Arrays.asList("VIN2", "paint-works", start, "", "0"),
				Arrays.asList(row.getVin(), row.getType(), row.getStart_time(), row.getEnd_time(), row.getStatus()));
	}

	@Test
	public void scanningABarcodeFillsTheVin() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.scan_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();

		// An NV21 frame at the preview size (640x480) with a Code 128 barcode in its Y plane.
		String vin = "1HGCM82633A004352";
		// A 560x200 barcode, placed 40 pixels in and 140 down, sits centered in the 640x480 frame:
		// x 40 to 599, y 140 to 339.
		BitMatrix code = new Code128Writer().encode(vin, BarcodeFormat.CODE_128, 560, 200);
		// An NV21 frame holds 640*480 luminance bytes plus half as many chroma bytes: 307200 +
		// 153600 = 460800.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// 128 is neutral chroma; the luminance plane is overwritten below.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				boolean black = x >= 40 && x < 600 && y >= 140 && y < 340 && code.get(x - 40, y - 140);
				// Bars become luminance 0 and the rest 255, the plane ScanActivity decodes.
				frame[y * 640 + x] = (byte) (black ? 0 : 255);
			}
		}
		// The camera is the private field that ScanActivity's onResume opened.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		shadowOf(camera).invokePreviewCallback(frame);

		assertTrue(scan.isFinishing());
		// Passes ScanActivity's result to MainActivity as the system would on its return.
		shadowOf(main).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertEquals(vin, text(main, R.id.vin_textview));
	}
}
