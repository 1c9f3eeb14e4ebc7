package app.obnovio.services

import java.util.concurrent.ConcurrentHashMap

/**
 * The application-wide [KeyValueStore]. Defaults to an in-memory map until another
 * store is set.
 */
object Cache {
    /**
     * Volatile so a store set on one thread is seen by others. The default keeps nothing across
     * restarts.
     */
    @Volatile
    var store: KeyValueStore = object : KeyValueStore {
        private val map = ConcurrentHashMap<String, String>()

        override fun getString(key: String): String? = map[key]

        override fun putString(key: String, value: String?) {
            if (value == null) map.remove(key) else map[key] = value
        }
    }
}
