// Stand-in for the VPN core library's settings, kept in memory.
package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore

interface OnPreferenceDataStoreChangeListener {
	fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}

object DataStore {
	class Store : PreferenceDataStore() {
		private val values = HashMap<String, String?>()
		private val listeners = LinkedHashSet<OnPreferenceDataStoreChangeListener>()

		/**
		 * Only strings are stored. Other types fall back to PreferenceDataStore, whose put methods
		 * throw UnsupportedOperationException, unlike the library's store.
		 */
		override fun getString(key: String, defValue: String?) = values[key] ?: defValue

		override fun putString(key: String, value: String?) {
			values[key] = value
			listeners.forEach { it.onPreferenceDataStoreChanged(this, key) }
		}

		fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.add(listener)
		fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.remove(listener)
	}

	val publicStore = Store()
	var serviceMode: String
		get() = publicStore.getString("serviceMode", "vpn")!!
		set(value) = publicStore.putString("serviceMode", value)
}
