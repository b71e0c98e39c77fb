/*
 * Runs the main screen of a VPN client built on the Shadowsocks service. It binds to the
 * background service through ShadowsocksConnection, reflects the service state in the buttons,
 * status text and a stored VPNStatus flag, and shows the traffic figures the service pushes back.
 * Connecting is a chain: the connect button runs an account check over Volley against the URL
 * stored in profile 1. A "correct" reply saves the returned value on that profile and calls
 * startVpn, which may first go through the system VPN consent dialog before onActivityResult
 * starts the service. Profile 1 is read again from ProfileManager each time it is used, and the
 * network radio group writes its choice back into it.
 */
package ai.tp.lite

import ai.tp.lite.storage.KeyValueStore
import android.app.Activity
import android.app.backup.BackupManager
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceDataStore

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.github.shadowsocks.utils.SingleInstanceActivity
import com.instavpn.app.LoginActivity

import kotlinx.android.synthetic.main.activity.*

import java.util.Timer
import java.util.TimerTask

/**
 * Acts as both the service callback and a preference-change listener, so it is passed to
 * connection.connect and DataStore.publicStore in onCreate and released in onDestroy.
 */
class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback,
	OnPreferenceDataStoreChangeListener {
	private lateinit var sessionView: LinearLayout
	private lateinit var txtStatus: TextView
	private lateinit var tvExpired: TextView

	private lateinit var exitApp: TextView

	private lateinit var valtxTotal: TextView
	private lateinit var valrxTotal: TextView
	private lateinit var valtxRate: TextView
	private lateinit var valrxRate: TextView

	private lateinit var connectedTime: TextView
	/**
	 * Timer whose task ticks every second from onCreate; it must be cancelled in onDestroy or its
	 * thread keeps running after the activity is gone.
	 */
	private val timer = Timer("timer", false)

	private lateinit var btnConnect: Button
	private lateinit var btnDisconnect: Button
	private lateinit var tweak: RadioGroup

	/**
	 * Last state reported by the service; stopVpn checks its canStop flag, so updateState must
	 * keep it current.
	 */
	private var state = BaseService.State.Idle
	/**
	 * Created with the activity on the main thread, so work posted to it runs on the UI thread;
	 * the service connection uses it too.
	 */
	private val handler = Handler()

	/**
	 * Held in the companion so the values outlive a single activity instance; connectStartTime
	 * holds epoch seconds as an Int.
	 */
	companion object {
		private var stateListener: ((BaseService.State) -> Unit)? = null
		private var connectStartTime: Int = 0
	}

	/**
	 * Bound in onCreate, bound again after binder death and after service-mode changes, and
	 * unbound in onDestroy.
	 */
	private val connection = ShadowsocksConnection(handler, true)
	private val queue by lazy { Volley.newRequestQueue(this) }

	/**
	 * Connected shows the session panel and the disconnect button and locks the network choice.
	 * Stopped brings back the connect button and unlocks the choice. Connecting locks the choice
	 * and hides the panel. Other states only update the stored state. A non-null msg is shown as
	 * an error, and the Stopped branch then leaves the status text alone.
	 */
	private fun updateState(
		state: BaseService.State,
		msg: String? = null,
		animate: Boolean = false
	) {
		if (msg != null) showStatus(getString(R.string.vpn_error, msg))
		this.state = state

		stateListener?.invoke(state)

		if(this.state == BaseService.State.Connected){
			txtStatus.setText("VPN Connected")
			btnConnect.visibility = View.GONE
			btnDisconnect.visibility = View.VISIBLE
			sessionView.visibility = View.VISIBLE
			radioEtisalat.isEnabled = false
			radioDU.isEnabled = false
			KeyValueStore.getInstance().put("VPNStatus", "Connected")
		} else if(this.state == BaseService.State.Stopped){
			if (msg == null) txtStatus.setText("")
			radioEtisalat.isEnabled = true
			radioDU.isEnabled = true
			KeyValueStore.getInstance().put("VPNStatus", "Disconnected")
			btnConnect.visibility = View.VISIBLE
			btnDisconnect.visibility = View.GONE
			sessionView.visibility = View.GONE
			if (msg == null) txtStatus.setText("Connect VPN")
		} else if(this.state == BaseService.State.Connecting){
			btnConnect.visibility = View.VISIBLE
			btnDisconnect.visibility = View.GONE

			radioEtisalat.isEnabled = false
			radioDU.isEnabled = false

			sessionView.visibility = View.GONE
			txtStatus.setText("Connecting")
			// VPNStatus reads Connected only once the tunnel is up, so a connect still in progress
			// counts as disconnected.
			KeyValueStore.getInstance().put("VPNStatus", "Disconnected")
		}
	}

	private fun connect() {
		startVpn()
	}

	/**
	 * Asks the service to stop only when the current state allows it, but records Disconnected in
	 * either case.
	 */
	private fun stopVpn(){
		if (state.canStop) Core.stopService()
		KeyValueStore.getInstance().put("VPNStatus", "Disconnected")
	}

	private fun startVpn() {
		// Stamped before any consent prompt, so the elapsed clock counts from the connect request
		// rather than from when the tunnel comes up.
		connectStartTime = (System.currentTimeMillis() / 1000).toInt()
		if (DataStore.serviceMode == "vpn") {
			// prepare returns null when consent already exists; calling onActivityResult directly
			// then reuses the request-code-1 path that starts the service.
			val intent = VpnService.prepare(this)
			if (intent != null) {
				startActivityForResult(intent, 1)
			} else {
				onActivityResult(1, Activity.RESULT_OK, null)
			}
		} else {
			// Other service modes need no VpnService consent and start at once.
			Core.startService()
		}
	}

	override fun onBackPressed() {
		// Sends the task to the background instead of finishing, so the activity and its service
		// binding stay alive.
		moveTaskToBack(true);
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// A null result makes onCreate return before any views, listeners, timer or binding are
		// set up.
		if (SingleInstanceActivity.register(this) == null) {
			return
		}

		setContentView(R.layout.activity)
		txtStatus=findViewById(R.id.txtStatus)
		tvExpired=findViewById(R.id.tvExpired)
		valtxTotal=findViewById(R.id.valtxTotal)
		valrxTotal=findViewById(R.id.valrxTotal)
		valtxRate=findViewById(R.id.valtxRate)
		valrxRate=findViewById(R.id.valrxRate)
		connectedTime=findViewById(R.id.connectedTime)
		sessionView=findViewById(R.id.sessionView)
		btnConnect=findViewById(R.id.btnConnect)
		btnConnect.setOnClickListener{
			// Connect never starts the VPN directly; it runs the account check, which calls
			// connect only on success.
			checkAccount()
		}

		exitApp=findViewById(R.id.exitApp)

		exitApp.setOnClickListener{
			stopVpn()
			val intent = Intent(baseContext, LoginActivity::class.java)
			startActivity(intent)
			finish()
		}

		btnDisconnect=findViewById(R.id.btnDisconnect)
		btnDisconnect.setOnClickListener {
			ProfileManager.getAllProfiles()
			val profile = ProfileManager.getProfile(1L) ?: Profile()
			profile.id = 1L
			try {
				ProfileManager.updateProfile(profile)
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		btnDisconnect=findViewById(R.id.btnDisconnect)
		btnDisconnect.setOnClickListener{
			stopVpn()
		}

		// This local profile is captured by the radio listener below, and each change to it is
		// saved with updateProfile.
		ProfileManager.getAllProfiles()
		val profile = ProfileManager.getProfile(1L) ?: Profile()
		profile.id = 1L

		refreshExpiry()
		// The task runs on the timer thread, so the label update is posted to the UI thread.
		timer.scheduleAtFixedRate(object : TimerTask() {
			override fun run() {
				runOnUiThread {
					updateConnectedTime()
				}
			}
		}, 0, 1000)

		updateState(BaseService.State.Idle)
		connection.connect(this, this)
		DataStore.publicStore.registerChangeListener(this)
		// Checked before the change listener is attached, so it fires no listener; each launch
		// resets profile 1's network to this default.
		radioEtisalat.isChecked=true
		profile.network = "Etisalat"
		ProfileManager.updateProfile(profile)
		tweak=findViewById(R.id.tweak)
		// The checked button's text becomes the network parameter sent in the account check.
		tweak.setOnCheckedChangeListener { _, checkedId ->
			val radio: RadioButton = findViewById(checkedId)

			profile.network = radio.text.toString()
			ProfileManager.updateProfile(profile)
		}
	}

	/**
	 * Releases what onCreate acquired: the preference listener, the service binding, pending
	 * handler posts, the timer thread and the request queue.
	 */
	override fun onDestroy() {
		super.onDestroy()
		DataStore.publicStore.unregisterChangeListener(this)
		connection.disconnect(this)
		BackupManager(this).dataChanged()
		handler.removeCallbacksAndMessages(null)
		timer.cancel()
		queue.stop()
	}

	override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
		return when {
			// Ctrl+G connects directly and skips the account check.
			keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
				connect()
				true
			}
			keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> true
			else -> false
		}
	}

	override fun onBinderDied() {
		connection.disconnect(this)
		// Binds again after the service process dies so that callbacks resume.
		connection.connect(this, this)
	}

	override fun onServiceConnected(service: IShadowsocksService) {
		val state = try {
			// service.state is an ordinal into the State enum; a failed remote call falls back to
			// Idle.
			BaseService.State.values()[service.state]
		} catch (_: RemoteException) {
			BaseService.State.Idle
		}
		updateState(state)
	}

	override fun onServiceDisconnected() {
		updateState(BaseService.State.Idle)
	}

	override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
		updateState(state, msg, true)
	}

	override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
		// Byte counts use the platform size formatter, and the rates get a per-second suffix.
		valtxTotal.text=Formatter.formatFileSize(baseContext, stats.txTotal)
		valrxTotal.text=Formatter.formatFileSize(baseContext, stats.rxTotal)
		valtxRate.text=Formatter.formatFileSize(baseContext, stats.txRate)+"/s"
		valrxRate.text=Formatter.formatFileSize(baseContext, stats.rxRate)+"/s"
	}

	override fun trafficPersisted(profileId: Long) {

	}

	override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
		when (key) {
			"serviceMode" -> {
				// Only serviceMode matters. The rebind is posted to the handler, so it runs later
				// on the main thread rather than inside the listener call.
				handler.post {
					connection.disconnect(this)
					connection.connect(this, this)
				}
			}
		}
	}

	fun showStatus(text: CharSequence) {
		txtStatus.text = text
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when (requestCode) {
			// Request code 1 is the VPN consent flow from startVpn; a denial shows a message and
			// then leaves for the login screen.
			1 -> if (resultCode == Activity.RESULT_OK) Core.startService() else {
				showStatus(getString(R.string.vpn_permission_denied))
				val intent = Intent(baseContext, LoginActivity::class.java)
				startActivity(intent)
				finish()
			}
			else -> super.onActivityResult(requestCode, resultCode, data)
		}
	}

	override fun onStart() {
		super.onStart()
		// Traffic callbacks are requested only while the activity is visible; onStop sets the
		// timeout back to zero.
		connection.bandwidthTimeout = 500
	}

	override fun onStop() {
		connection.bandwidthTimeout = 0
		super.onStop()
	}

	private fun updateConnectedTime() {
		// With a start at 1000 s and now at 1125 s, diff is 125, giving 2 minutes and 5 seconds,
		// shown as "02:05".
		val diff = (System.currentTimeMillis() / 1000).toInt() - connectStartTime
		val min = diff / 60
		val second = diff % 60
		connectedTime.text = String.format(
			"%02d",
			min
		) + ":" + String.format("%02d", second)
	}

	/**
	 * Builds a GET query from profile 1's check URL, username, password, device id, network and a
	 * fixed version of 1, and connects only when the reply confirms the account. An empty check
	 * URL stops with a message before any request is made.
	 */
	fun checkAccount() {
		txtStatus.text = "Checking Your Account..."
		ProfileManager.getAllProfiles()
		val profile = ProfileManager.getProfile(1L) ?: Profile()
		profile.id = 1L
		val checkUrl=profile.checkUrl+ "?username=" + profile.username + "&password=" + profile.password + "&imei=" + profile.deviceId + "&version=1&network=" + profile.network
		if(profile.checkUrl == ""){
			showStatus("The VPN settings is wrong, Please restart App!")
			btnConnect.setText(R.string.connect)
		}
		else{
			queue.add(StringRequest(Request.Method.GET, checkUrl,
				Response.Listener<String> { response ->
					// expected reply: "correct,<value>" on success
					val splitStr = response.split(",")
					// For example, the reply "correct, abc" stores "abc" as the profile value; any
					// other first field is shown word for word as the status.
					if (splitStr[0].trim() == "correct") {
						profile.value = splitStr[1].trim()
						try {
							ProfileManager.updateProfile(profile)
						}catch (e: Exception) {
							e.printStackTrace()
						}
						// runOnUiThread runs connect at once when already on the UI thread, and
						// otherwise posts it there.
						runOnUiThread({
							connect()
						})

					} else{
						profile.value = ""
						showStatus(response)
						btnConnect.setText(R.string.connect)
					}
				}, Response.ErrorListener { _ ->
					txtStatus.setText("Can not check your account!")
					btnConnect.setText(R.string.connect)
				}
			))
		}
	}

	/**
	 * Requests the expiry date for profile 1's username and shows the raw reply; any network error
	 * shows a placeholder date instead. onCreate calls it once.
	 */
	fun refreshExpiry() {
		tvExpired.text = "Checking"
		ProfileManager.getAllProfiles()
		val profile = ProfileManager.getProfile(1L) ?: Profile()
		profile.id = 1L
		val checkUrl=profile.expiryUrl+ "?username=" + profile.username
		queue.add(StringRequest(Request.Method.GET, checkUrl,
			Response.Listener<String> { response ->
				tvExpired.setText("Expiry Date : "+response)
			}, Response.ErrorListener { _ ->
				tvExpired.setText("Expiry Date : --/--/--")
			}
		))
	}
}
