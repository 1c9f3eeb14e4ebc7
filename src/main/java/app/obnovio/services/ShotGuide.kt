package app.obnovio.services

import app.obnovio.model.ScriptLine

/**
 * Turns a finished script into a presenter's shot-list: where to stand, when to move,
 * and roughly how long the presentation will run.
 *
 * Everything here is derived deterministically from the lines themselves.
 */
object ShotGuide {

    /**
     * Where the camera and the rep should be while this part is on. `null` for sections
     * without a shot (intro is -1).
     */
    fun direction(section: Int): String? = when (section) {
        0  -> "Start at the front corner, walk down the side"
        1  -> "Stop by the front wheel (or open the hood)"
        2, 3 -> "Open the driver's door, show the seats and dash"
        4  -> "Open the back door, then the trunk"
        5  -> "Lean in and point at the screen"
        6  -> "Step back so the whole car's in frame"
        7  -> "Turn the camera to you and smile"
        else -> null
    }

    /** Which part of the walkaround a line belongs to; -1 for the intro, 7 for the
     * closing and 6 (the whole-car shot) for fun facts. */
    fun section(line: ScriptLine): Int {
        return when (line.kind) {
            ScriptLine.Kind.INTRO     -> -1
            ScriptLine.Kind.CLOSING   -> 7
            ScriptLine.Kind.FUN_FACT  -> 6
            // A feature with no stored section gets one inferred from its text, then 2 is folded
            // into 3 so both cabin parts share one shot.
            ScriptLine.Kind.FEATURE   -> gate(line.section ?: ScriptBuilder.section(line.text, "other"))
        }
    }

    /**
     * Sections 2 and 3 share one cabin shot, so both are reported as 3.
     */
    private fun gate(section: Int): Int = if (section == 2) 3 else section

    /**
     * How long this stretch of the script takes to say out loud, at least 10 seconds.
     */
    fun seconds(lines: List<ScriptLine>): Int {
        // Splitting on single spaces leaves empty pieces where spaces repeat, so blank pieces are
        // not counted as words.
        val words = lines.sumOf { it.text.split(" ").count { w -> w.isNotBlank() } }
        // ~2.4 words a second spoken at a presenting pace, plus a breath between lines.
        val spoken = Math.round(words / 2.4).toInt() + lines.size
        // Example: 24 words over 3 lines gives round(24 / 2.4) = 10, plus 3, so 13 seconds. A
        // single 5-word line gives 3 and is raised to 10.
        return maxOf(10, spoken)
    }

    /** 95 -> "1 min 35 sec", 140 -> "2 min 20 sec", 47 -> "47 sec". */
    fun format(sec: Int): String {
        if (sec < 60) return "$sec sec"
        val m = sec / 60
        val s = sec % 60
        // Whole minutes drop the seconds part, so 120 gives "2 min".
        return if (s == 0) "$m min" else "$m min $s sec"
    }
}
