// Stand-in for the VPN core library's one-instance guard.
package com.github.shadowsocks.utils

import android.app.Activity

object SingleInstanceActivity {
	private val live = HashMap<Class<*>, Activity>()

	fun register(activity: Activity) = if (live[activity.javaClass]?.isDestroyed == false) {
		activity.finish()
		null
	} else this.also { live[activity.javaClass] = activity }
}
