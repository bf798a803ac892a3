/*
 * Drives the real sign-in form, the timer screen and HttpApi against a local ShopServer started
 * fresh for each test with the single account ann:secret. signIn fills LoginActivity's fields and
 * clicks; openTimers builds MainActivity from the intent LoginActivity started; timeBody runs one
 * full start and stop of the body timer. android-async-http delivers replies on the main looper,
 * so every wait goes through idleUntil, which keeps idling that looper. Checks compare what the
 * server recorded and which tokens it holds with the rows that operateDB reports as confirmed,
 * status 1.
 */
package velmetia.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;
import velmetia.demo.activity_fragment.LoginActivity;
import velmetia.demo.activity_fragment.MainActivity;
import velmetia.demo.db.VinInfo;
import velmetia.demo.db.operateDB;

/** The jobs that talk to the shop's server, from sign-in on, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	private ShopServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 makes the system pick a free port; port() reads it back for the form and for
		// restarts.
		server = new ShopServer(0, "ann:secret");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, where android-async-http delivers replies, until done holds. */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// A 15-second deadline turns a reply that never comes into a failed assertion instead of a
		// hung test.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The pause gives the HTTP thread time to post its reply before the looper is idled
			// again.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private LoginActivity signIn(String password) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.server_url)).setText("127.0.0.1:" + server.port());
		((EditText) login.findViewById(R.id.username)).setText("ann");
		((EditText) login.findViewById(R.id.password)).setText(password);
		// Counting toasts before the click means a toast left from an earlier sign-in can't end
		// the wait.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.login_button).performClick();
		// Either a started activity, meaning the server accepted the sign-in, or a fresh toast,
		// meaning a refusal or failure, ends the wait.
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
		return login;
	}

	private MainActivity openTimers() throws InterruptedException {
		LoginActivity login = signIn("secret");
		// getNextStartedActivityForResult takes the intent off the queue, so each sign-in yields
		// one MainActivity.
		return Robolectric.buildActivity(MainActivity.class,
				shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Starts and stops the body timer on vin. */
	private static void timeBody(MainActivity main, String vin) {
		((TextView) main.findViewById(R.id.vin_textview)).setText(vin);
		ToggleButton body = main.findViewById(R.id.body_button);
		// The first click starts the timer and the second stops it, and stopping is what sends the
		// row.
		body.performClick();
		body.performClick();
	}

	private static void awaitToast(String text) throws InterruptedException {
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static List<VinInfo> confirmed(Context context, String vin) {
		// VIN values here are plain letters and digits, so quoting them by hand is enough.
		return new operateDB(context).queryVinInfo(" where vin='" + vin + "' and status=1");
	}

	private List<Map<String, String>> recorded(String vin) {
		return server.rows.stream().filter(r -> vin.equals(r.get("vin"))).collect(Collectors.toList());
	}

	@Test
	public void signInOpensTheTimersWithTheServersTokenAndARefusalStays() throws Exception {
		// The server knows ann's password as "secret", so "wrong" gets {"success":false} and the
		// form stays.
		LoginActivity refused = signIn("wrong");
		assertNull(shadowOf(refused).getNextStartedActivity());
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());

		LoginActivity login = signIn("secret");
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The token HttpApi now holds must be one the server issued for this sign-in.
		assertTrue(server.tokens.contains(HttpApi.getApiToken()));
	}

	@Test
	public void stoppingATimerSendsItAndConfirmsTheRow() throws Exception {
		MainActivity main = openTimers();
		timeBody(main, "VIN1");
		awaitToast("success");

		List<Map<String, String>> rows = recorded("VIN1");
		assertEquals(1, rows.size());
		assertEquals("body-works", rows.get(0).get("type"));
		// The elapsed time sent must equal what the body field shows once stopped.
		assertEquals(((TextView) main.findViewById(R.id.body_time)).getText().toString(), rows.get(0).get("elapsed_time"));
		assertEquals(1, confirmed(main, "VIN1").size());
	}

	@Test
	public void stoppingOfflineShowsTheInternetDialog() throws Exception {
		MainActivity main = openTimers();
		ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline to the timer screen.
		shadowOf(manager).setActiveNetworkInfo(null);
		timeBody(main, "VIN1");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals("Internet Info",
				((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		// The row still reaches the loopback server, so the dialog only warns and the send goes
		// ahead.
		awaitToast("success");
	}

	@Test
	public void logoutDropsTheTokenSavesTheUserAndReturnsToSignIn() throws Exception {
		MainActivity main = openTimers();
		String token = HttpApi.getApiToken();
		main.findViewById(R.id.logout_button).performClick();

		assertTrue(main.isFinishing());
		// Result 1 is what brings LoginActivity's form back.
		assertEquals(1, shadowOf(main).getResultCode());
		try (Cursor user = new operateDB(main).getReadableDatabase().rawQuery("select serverurl, username from user", null)) {
			assertTrue(user.moveToFirst());
			assertEquals("127.0.0.1:" + server.port(), user.getString(0));
			assertEquals("ann", user.getString(1));
			// Exactly one user row, holding the address and name used to sign in.
			assertFalse(user.moveToNext());
		}
		awaitToast("success");
		// Logout sent the old token and the server dropped it.
		assertFalse(server.tokens.contains(token));
	}

	@Test
	public void anOldStoppedRowIsResentOnceAndConfirmed() throws Exception {
		LoginActivity login = signIn("secret");
		VinInfo old = new VinInfo();
		old.setVin("VIN0");
		old.setType("mechanical-works");
		// Start and end one minute apart, so the server should see an elapsed_time of 60 seconds.
		old.setStart_time("2026-12-1 08:00:00");
		old.setEnd_time("2026-12-1 08:01:00");
		// Saved after signIn, so the row belongs to ann; its end time is set and its status keeps
		// the default "0", making it a stopped, unconfirmed row.
		new operateDB(login).saveVinInfo(old, " where vin='VIN0'");
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
		// Stopping a new timer is what makes the old unconfirmed row go out again.
		timeBody(main, "VIN1");

		idleUntil(() -> confirmed(main, "VIN0").size() == 1);
		// Waiting and idling once more lets any duplicate send arrive before the count, so one
		// recorded row shows it went out once.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		List<Map<String, String>> rows = recorded("VIN0");
		assertEquals(1, rows.size());
		assertEquals("60", rows.get(0).get("elapsed_time"));
		assertEquals(1, confirmed(main, "VIN1").size());
	}

	@Test
	public void aStopWithNoServerAsksForARetryAndALaterReplyLeavesItUnconfirmed() throws Exception {
		MainActivity main = openTimers();
		int port = server.port();
		// With nothing listening, the send fails, the app asks for a retry and the row stays at
		// status 0.
		server.stop();
		timeBody(main, "VIN1");
		awaitToast("Please retry");
		assertEquals(0, confirmed(main, "VIN1").size());

		// A new server on the old port starts with no tokens, so the app's token is added back for
		// its requests to be accepted.
		server = new ShopServer(port, "ann:secret");
		server.tokens.add(HttpApi.getApiToken());
		main.findViewById(R.id.logout_button).performClick();
		awaitToast("success");
		// A row counts as confirmed only if the server actually recorded it, so both counts must
		// match.
		assertEquals(recorded("VIN1").size(), confirmed(main, "VIN1").size());
	}

	@Test
	public void getAndDownloadRequestUnderApi() throws Exception {
		// Both the server's handler thread and the main looper add to these lists, hence
		// copy-on-write lists.
		List<String> paths = new CopyOnWriteArrayList<>();
		HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		own.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().toString());
			byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		own.start();
		try {
			// Given without a scheme, the same form the login screen accepts.
			HttpApi.setBaseUrl("127.0.0.1:" + own.getAddress().getPort());
			List<String> got = new CopyOnWriteArrayList<>();
			RequestParams params = new RequestParams();
			params.put("vin", "VIN1");
			HttpApi.get("cars", params, new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String text) {
					got.add(text);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String text, Throwable e) {
					got.add("failed");
				}
			});
			HttpApi.download("report.txt", null, new FileAsyncHttpResponseHandler(RuntimeEnvironment.getApplication()) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					try {
						got.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
					} catch (java.io.IOException e) {
						got.add("unreadable");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, File file) {
					got.add("failed");
				}
			});
			idleUntil(() -> got.size() == 2);
			// Both handlers receive the body "ok", the GET as text and the download as a file's
			// contents.
			assertEquals(List.of("ok", "ok"), got);
			// Both requests land under /api/, and the GET carries its params in the query string.
			assertTrue(paths.toString(), paths.containsAll(List.of("/api/cars?vin=VIN1", "/api/report.txt")));
		} finally {
			own.stop(0);
		}
	}
}
