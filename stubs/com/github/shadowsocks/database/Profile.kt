// Stand-in for the VPN core library's profiles, kept in memory.
package com.github.shadowsocks.database

data class Profile(
	var id: Long = 0, var username: String = "", var password: String = "", var deviceId: String = "",
	var network: String = "", var checkUrl: String = "", var expiryUrl: String = "", var value: String = "",
) {
	fun c(id: Long) { this.id = id }
	fun n(network: String) { this.network = network }
	fun y() = network
	fun e(value: String) { this.value = value }
	fun s() = checkUrl
	fun t() = username
	fun q() = password
	fun d() = deviceId
	fun g() = expiryUrl
}

object ProfileManager {
	private val profiles = HashMap<Long, Profile>()

	fun a() = profiles.values.map { it.copy() }

	fun getProfile(id: Long) = profiles[id]?.copy()

	fun updateProfile(profile: Profile) {
		profiles[profile.id] = profile.copy()
	}
}
