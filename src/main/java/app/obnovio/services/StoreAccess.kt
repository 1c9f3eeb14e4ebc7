package app.obnovio.services

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Store access by code. The file on the server lists every store the same way:
 *
 *   { "stores": { "<sha256(key)[:16]>": <AES-GCM blob> } }
 *
 * The blob decrypts (AES-256-GCM, key = PBKDF2(code, fixed salt)) to the
 * store record. The entry id is sha256(key())[:16], so only someone who knows
 * the code can find and open the entry.
 */
object StoreAccess {

    data class Store(val name: String, val website: String, val address: String, val platform: String)
    data class Entry(val name: String, val domains: List<String>, val address: String)

    sealed class Result {
        data class Unlocked(val store: Store) : Result()
        object Offline : Result()
        object NotFound : Result()
    }

    const val LIST_URL = "https://store-list.example/access.json"

    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private const val SALT = "obnovio-store-v1"
    private const val CACHE_KEY = "storeAccessJSON"

    /** Normalizes whatever was passed in — the whole link, a fragment, a bare code. */
    fun clean(raw: String): String? {
        var s = raw
        // A fragment wins over a join/ path when both are present.
        val hash = s.indexOf('#')
        if (hash >= 0) s = s.substring(hash + 1) else {
            // Links without the fragment: .../join/CODE.
            val j = s.lastIndexOf("join/")
            if (j >= 0) s = s.substring(j + "join/".length)
        }
        return s.uppercase()
            .filter { it.isLetterOrDigit() }
            .takeIf { it.length == 12 && it.all { ch -> ch in ALPHABET } }
    }

    /**
     * "ABCDEFGHJKMN" becomes "ABCD-EFGH-JKMN".
     */
    fun pretty(code: String): String = code.chunked(4).joinToString("-")

    private fun key(code: String): ByteArray {
        val spec = PBEKeySpec(code.toCharArray(), SALT.toByteArray(), 120_000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    /**
     * Keeps 16 hex characters, which is the first 8 digest bytes. The byte 0x0a becomes "0a".
     */
    private fun entryId(key: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(key).joinToString("") { "%02x".format(it) }.take(16)

    suspend fun unlock(input: String): Result {
        val code = clean(input) ?: return Result.NotFound
        val k = withContext(Dispatchers.Default) { key(code) } // 120k PBKDF2 pass — off main
        val json = load() ?: return Result.Offline
        val blob = json.optString(entryId(k), "")
        if (blob.isEmpty()) return Result.NotFound
        return try {
            val raw = Base64.decode(blob, Base64.DEFAULT)
            // Layout: nonce(12) + ciphertext + tag(16).
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes of the blob are the GCM nonce and the tag is 128 bits. A wrong
            // key or an altered blob makes doFinal throw instead of returning text.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, raw, 0, 12))
            val plain = cipher.doFinal(raw, 12, raw.size - 12)
            val s = JSONObject(String(plain))
            Result.Unlocked(
                Store(s.optString("name"), s.optString("website"), s.optString("address"), s.optString("platform")),
            )
        } catch (e: Exception) {
            // Bad Base64, a blob shorter than 12 bytes, a failed tag check or bad JSON all end
            // here. stillActive then reports false, not null.
            Result.NotFound
        }
    }

    /**
     * Re-checks a code. True = entry still present, false = removed,
     * null = unknown (offline, no list available).
     */
    suspend fun stillActive(input: String): Boolean? = when (unlock(input)) {
        is Result.Unlocked -> true
        is Result.NotFound -> false
        is Result.Offline -> null
    }

    suspend fun loadEntries(): List<Entry> = emptyList()

    /** Network first, cache second. */
    suspend fun load(): JSONObject? {
        val fresh = Http.request(
            LIST_URL,
            headers = mapOf("Cache-Control" to "no-cache"),
            timeoutMs = 8000,
        )
        if (fresh?.code == 200) {
            // Only a body that parses is cached, so a broken response never replaces a good cached
            // list.
            parse(fresh.body)?.let {
                Cache.store.putString(CACHE_KEY, fresh.body)
                return it
            }
        }
        // Returns null when nothing is cached or the cached text no longer parses.
        return (Cache.store.getString(CACHE_KEY))?.let { parse(it) }
    }

    private fun parse(json: String): JSONObject? = try {
        JSONObject(json).getJSONObject("stores")
    } catch (_: Exception) {
        null
    }
}
