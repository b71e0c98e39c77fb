// Stand-in for the VPN core library's service binding, in this process.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import com.github.shadowsocks.bg.BaseService

interface IShadowsocksService {
	val state: Int
}

class TrafficStats(val txRate: Long, val rxRate: Long, val txTotal: Long, val rxTotal: Long)

class ShadowsocksConnection(private val handler: Handler, listenForDeath: Boolean) {
	interface Callback {
		fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
		fun trafficUpdated(profileId: Long, stats: TrafficStats)
		fun trafficPersisted(profileId: Long)
		fun onServiceConnected(service: IShadowsocksService)
		fun onServiceDisconnected()
		fun onBinderDied()
	}

	companion object {
		internal val open = LinkedHashSet<ShadowsocksConnection>()
	}

	private var callback: Callback? = null
	private var last = TrafficStats(0, 0, 0, 0)
	private val report: Runnable = Runnable {
		schedule()
		if (BaseService.current == BaseService.State.Connected) {
			val (tx, rx) = BaseService.traffic()
			last = TrafficStats((tx - last.txTotal) * 1000 / bandwidthTimeout, (rx - last.rxTotal) * 1000 / bandwidthTimeout, tx, rx)
			callback?.trafficUpdated(0, last)
		}
	}
	var bandwidthTimeout = 0L
		set(value) {
			field = value
			handler.removeCallbacks(report)
			schedule()
		}

	private fun schedule() {
		if (bandwidthTimeout > 0) handler.postDelayed(report, bandwidthTimeout)
	}

	/**
	 * Unlike the library, which binds through bindService, this binds nothing and only posts
	 * onServiceConnected with BaseService in this process.
	 */
	fun connect(context: Context, callback: Callback) {
		this.callback = callback
		open.add(this)
		handler.post { this.callback?.onServiceConnected(BaseService) }
	}

	fun disconnect(context: Context) {
		open.remove(this)
		callback = null
	}

	internal fun changed(state: BaseService.State) {
		if (state == BaseService.State.Connected) last = TrafficStats(0, 0, 0, 0)
		handler.post { callback?.stateChanged(state, null, null) }
	}
}
