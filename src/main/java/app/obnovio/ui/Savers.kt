package app.obnovio.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope

import app.obnovio.model.ScriptLine
import app.obnovio.model.Vehicle
import app.obnovio.model.WalkaroundScript

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

// `rememberSaveable` savers for the editable walkaround plan. They encode the
// structured models (Vehicle, ScriptLine) as JSON strings. The codecs fail open:
// an unreadable blob restores to "no restored value" instead of crashing the
// Compose saver, and a corrupt script line is skipped.

val VehicleStateSaver = Saver<MutableState<Vehicle?>, String>(
    save = { vehicleState ->
        // Empty string ⇔ no vehicle yet.
        vehicleState.value?.toJson()?.toString().orEmpty()
    },
    restore = { raw ->
        val vehicle = if (raw.isEmpty()) {
            null
        } else {
            // A blob that fails to parse restores as no vehicle, the same as an empty string.
            runCatching { Vehicle.fromJson(JSONObject(raw)) }.getOrNull()
        }
        mutableStateOf(vehicle)
    },
)

// An unparseable blob must not crash the saver: it restores nothing instead.
val RequiredVehicleStateSaver = Saver<MutableState<Vehicle>, String>(
    save = { it.value.toJson().toString() },
    restore = { raw ->
        runCatching { Vehicle.fromJson(JSONObject(raw)) }.getOrNull()?.let { mutableStateOf(it) }
    },
)

val ScriptStateSaver = Saver<MutableState<WalkaroundScript>, String>(
    save = { scriptState ->
        val array = JSONArray()
        for (line in scriptState.value.lines) {
            array.put(
                JSONObject()
                    .put("kind", line.kind.name)
                    .put("text", line.text)
                    .put("on", line.isIncluded)
                    .put("id", line.id)
                    .put("section", line.section ?: -1)
                    .put("check", line.needsCheck),
            )
        }
        array.toString()
    },
    restore = { raw ->
        runCatching {
            // A blob that is not a JSON array fails the whole restore, which then yields no
            // restored value.
            val array = JSONArray(raw)
            val lines = (0 until array.length()).mapNotNull { i ->
                val obj = array.optJSONObject(i) ?: return@mapNotNull null
                // Missing "on" restores as included, and a missing or empty id gets a fresh random
                // UUID, so ids are not stable across a lossy restore.
                ScriptLine(
                    kind = runCatching {
                        // An unknown or missing kind drops the line rather than guessing one.
                        ScriptLine.Kind.valueOf(obj.optString("kind"))
                    }.getOrNull() ?: return@mapNotNull null,
                    text = obj.optString("text"),
                    isIncluded = obj.optBoolean("on", true),
                    id = obj.optString("id").ifEmpty { UUID.randomUUID().toString() },
                    section = obj.optInt("section", -1).takeIf { it >= 0 },
                    needsCheck = obj.optBoolean("check", false),
                )
            }
            mutableStateOf(WalkaroundScript(lines))
        }.getOrNull()
    },
)
