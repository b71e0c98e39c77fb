// Stand-in for the VPN core library's Core.
package com.github.shadowsocks

import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.bg.BaseService.State

object Core {
	/**
	 * Unlike the library, this starts no VPN service: it only sets Connecting and switches to
	 * Connected 500 ms later, if the state has not changed in the meantime.
	 */
	fun startService() {
		BaseService.current = State.Connecting
		Handler(Looper.getMainLooper()).postDelayed({ if (BaseService.current == State.Connecting) BaseService.current = State.Connected }, 500)
	}

	fun stopService() {
		BaseService.current = State.Stopping
		BaseService.current = State.Stopped
	}
}
