// Stand-in for the VPN core library's profiles, kept in memory.
package com.github.shadowsocks.database

data class Profile(
	var id: Long = 0, var username: String = "", var password: String = "", var deviceId: String = "",
	var network: String = "", var checkUrl: String = "", var expiryUrl: String = "", var value: String = "",
)

object ProfileManager {
	private val profiles = HashMap<Long, Profile>()

	fun getAllProfiles() = profiles.values.map { it.copy() }

	fun getProfile(id: Long) = profiles[id]?.copy()

	/**
	 * Also inserts unknown ids, where the library's update throws unless that profile already
	 * exists.
	 */
	fun updateProfile(profile: Profile) {
		profiles[profile.id] = profile.copy()
	}
}
