/*
 * Holds one process-wide mutable string map, reachable only through getInstance.
 */
package ai.tp.lite.storage

class KeyValueStore private constructor() : HashMap<String, String>() {
	companion object {
		private val instance = KeyValueStore()

		fun getInstance() = instance
	}
}
