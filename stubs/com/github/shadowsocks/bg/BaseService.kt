// Stand-in for the VPN core library's service: keeps its state and counts the device's traffic; opens no tunnel.
package com.github.shadowsocks.bg

import android.net.TrafficStats
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection

object BaseService : IShadowsocksService {
	enum class State(val canStop: Boolean = false) { Idle, Connecting(true), Connected(true), Stopping, Stopped }

	private var base = Pair(0L, 0L)
	internal var current = State.Stopped
		set(value) {
			field = value
			if (value == State.Connected) base = Pair(TrafficStats.getTotalTxBytes(), TrafficStats.getTotalRxBytes())
			ShadowsocksConnection.open.forEach { it.changed(value) }
		}
	override val state get() = current.ordinal

	/**
	 * Counts device-wide bytes since the last switch to Connected, where the library counts only
	 * the tunnel's own traffic.
	 */
	internal fun traffic() = Pair(TrafficStats.getTotalTxBytes() - base.first, TrafficStats.getTotalRxBytes() - base.second)
}
