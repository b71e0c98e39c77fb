/*
 * Robolectric tests drive the app from its launcher login into MainActivity, against a local
 * account server and the in-memory VPN core. JUnit builds a new instance for each test, so each
 * test starts its own server and logs in lazily through main. Every opened activity is recorded,
 * so tearDown can destroy it after resetting the shared singletons. Work posted to the main looper
 * runs only when idle advances it.
 */
package ai.tp.lite

import accountserver.AccountServer
import ai.tp.lite.storage.KeyValueStore
import android.app.Activity
import android.content.Intent
import android.net.*
import android.os.Looper
import android.text.format.Formatter
import android.view.KeyEvent
import android.widget.TextView
import com.github.shadowsocks.Core
import com.github.shadowsocks.database.*
import com.github.shadowsocks.preference.DataStore
import com.instavpn.app.LoginActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTrafficStats
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
	private val app = RuntimeEnvironment.getApplication()
	/**
	 * Uses the port from check_url so the app's account requests reach this server.
	 */
	private val server = AccountServer.start(Uri.parse(app.getString(R.string.check_url)).port)
	private val opened = ArrayList<ActivityController<*>>()
	private val main by lazy { login() }

	@After
	fun tearDown() {
		// Core, the service state and DataStore are singletons, so they are reset here or the next
		// test would start connected or in proxy mode.
		server.stop(0)
		Core.stopService()
		DataStore.serviceMode = "vpn"
		opened.forEach { it.destroy() }
	}

	private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(cls, intent).setup().also { opened += it }.get()
	/**
	 * Runs the main-looper tasks due within ms, for example Core's Connected switch 500 ms after
	 * Connecting.
	 */
	private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
	private fun Activity.view(id: Int) = findViewById<TextView>(id)
	private fun Activity.click(id: Int) = view(id).performClick()
	private fun Activity.text(id: Int = R.id.txtStatus) = view(id).text.toString()
	private fun Activity.await(text: String, id: Int = R.id.txtStatus) {
		// Polls up to 100 times, 50 ms apart (about 5 s), running looper tasks between polls
		// because server replies arrive off the main thread; the final assert shows the last text
		// on timeout.
		for (i in 0..99) if (text(id) != text) Thread.sleep(50).also { idle() }
		assertEquals(text, text(id))
	}
	private fun Activity.ctrlG() = dispatchKeyShortcutEvent(KeyEvent(0, 0, 0, KeyEvent.KEYCODE_G, 0, KeyEvent.META_CTRL_ON))
	/**
	 * Feeds answer back as the result of the VpnService.prepare intent, as if the system
	 * permission dialog had closed.
	 */
	private fun Activity.permit(answer: Int = Activity.RESULT_OK) = shadowOf(this).receiveResult(VpnService.prepare(app), answer, null)
	private fun Activity.leftFor(cls: Class<*>) {
		assertEquals(cls.name, shadowOf(this).nextStartedActivity.component!!.className)
		assertTrue(isFinishing)
	}

	private fun login(): Activity {
		val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
		// Opens the class named by the launcher intent, so this also checks that login is the
		// launch entry.
		val login = open(Class.forName(launch.component!!.className) as Class<Activity>, launch)
		login.view(R.id.username).text = "ann"
		login.view(R.id.password).text = "pw"
		login.click(R.id.btnLogin)
		login.leftFor(MainActivity::class.java)
		// Passes MainActivity the exact intent that login started.
		return open(MainActivity::class.java, shadowOf(login).nextStartedActivity).also { idle() }
	}

	@Test
	fun logIn() {
		assertEquals("Connect VPN", main.text())
		val profile = ProfileManager.getProfile(1L)!!
		// LoginActivity sets no network, so the default network must come from opening
		// MainActivity.
		assertEquals(listOf("ann", "pw", "Etisalat"), listOf(profile.username, profile.password, profile.network))
	}

	@Test
	fun accountCheckNetworkAndExpiry() {
		main.await("Expiry Date : expired", R.id.tvExpired)
		main.click(R.id.btnConnect)
		assertEquals("Checking Your Account...", main.text())
		main.await("No active subscription for ann on Etisalat")
		main.click(R.id.radioDU)
		main.click(R.id.btnConnect)
		main.await("No active subscription for ann on DU")
		// With the server stopped, the next check fails to connect instead of getting a refusal.
		server.stop(0)
		main.click(R.id.btnConnect)
		main.await("Can not check your account!")
		opened.removeLast().destroy()
		val again = open(MainActivity::class.java)
		again.await("Expiry Date : --/--/--", R.id.tvExpired)
		// Profile(1) saves blank fields, so connect reports wrong settings without contacting the
		// server.
		ProfileManager.updateProfile(Profile(1))
		again.click(R.id.btnConnect)
		assertEquals("The VPN settings is wrong, Please restart App!", again.text())
	}

	@Test
	fun connectTrafficDisconnect() {
		main.ctrlG()
		main.permit()
		idle()
		assertEquals("Connecting", main.text())
		idle(500)
		assertEquals("VPN Connected", main.text())
		assertTrue(main.view(R.id.valtxTotal).isShown)
		assertFalse(main.view(R.id.radioDU).isEnabled)
		assertEquals("Connected", KeyValueStore.getInstance()["VPNStatus"])
		repeat(2) {
			// Adds 3000 sent bytes per 500 ms tick, so the total is 6000 after two ticks, and the
			// rate is 3000 × 1000 / 500 = 6000 per second when bandwidthTimeout is 500.
			ShadowTrafficStats.setTotalTxBytes(TrafficStats.getTotalTxBytes().toInt() + 3000)
			idle(500)
		}
		val size = Formatter.formatFileSize(app, 6000)
		assertEquals(listOf(size, "$size/s"), listOf(main.text(R.id.valtxTotal), main.text(R.id.valtxRate)))
		opened.removeLast().destroy()
		val again = open(MainActivity::class.java)
		// Waits over a second of real time so connectedTime advances; a single "timer" thread
		// shows that reopening did not leave a second timer running.
		Thread.sleep(1100)
		idle()
		assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "timer" })
		assertTrue(again.text(R.id.connectedTime).matches(Regex("00:0.")))
		again.click(R.id.btnDisconnect)
		idle()
		assertEquals("Connect VPN", again.text())
		assertFalse(again.view(R.id.valtxTotal).isShown)
		assertTrue(again.view(R.id.radioDU).isEnabled)
	}

	@Test
	fun permissionDenied() {
		main.ctrlG()
		main.permit(Activity.RESULT_CANCELED)
		assertEquals(app.getString(R.string.vpn_permission_denied), main.text())
		main.leftFor(LoginActivity::class.java)
	}

	@Test
	fun serviceModeChange() {
		// Cleared first, so the assert proves that the mode change redraws the status.
		main.view(R.id.txtStatus).text = ""
		DataStore.serviceMode = "proxy"
		idle()
		assertEquals("Connect VPN", main.text())
		main.ctrlG()
		// In proxy mode the shortcut connects without any permit call.
		idle(500)
		assertEquals("VPN Connected", main.text())
	}

	@Test
	fun backAndExit() {
		// Action 0 is key down and 1 is key up, so this is a full back press, which must move the
		// task back rather than finish.
		main.dispatchKeyEvent(KeyEvent(0, KeyEvent.KEYCODE_BACK))
		main.dispatchKeyEvent(KeyEvent(1, KeyEvent.KEYCODE_BACK))
		assertTrue(shadowOf(main).isTaskMovedToBack)
		main.ctrlG()
		main.permit()
		idle(500)
		main.click(R.id.exitApp)
		idle()
		assertEquals("Connect VPN", main.text())
		main.leftFor(LoginActivity::class.java)
	}
}
