/*
 * Contract for string storage by key, where reads may return null and writes accept null.
 */
package app.obnovio.services

interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
}
