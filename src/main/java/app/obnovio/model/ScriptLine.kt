/*
 * Holds one line of a walkaround script (its kind, text, inclusion flag and a random UUID id by
 * default) and derives two shortened display forms from the text. Both cue and bullet are
 * recomputed on every read: they trim the text, strip the first matching lead phrase
 * case-insensitively, cut off trailing content, trim punctuation and capitalise the first
 * character. If that leaves nothing, they return the full text. They differ in their lead lists,
 * their cut rules and the punctuation they trim.
 */
package app.obnovio.model

import java.util.UUID

/** One line of the walkaround script. */
data class ScriptLine(
    val kind: Kind,
    val text: String,                  // the line itself
    val isIncluded: Boolean = true,
    val id: String = UUID.randomUUID().toString(),
    val section: Int? = null,          // section number, for sectioned groups
    val needsCheck: Boolean = false,   // flagged for verification
) {
    enum class Kind(val label: String) {
        INTRO("Intro"),
        FEATURE("Feature"),
        FUN_FACT("Fun fact"),
        CLOSING("Close"),
    }

    /** For feature lines, just the subject: the lead phrase and any follow-on clause are stripped.
     *  Other kinds, or a line that strips to nothing, return the full text. */
    val cue: String
        get() {
            if (kind != Kind.FEATURE) return text
            var t = text.trim()
            // The first lead in list order wins, so each "a "/"an " variant is listed before its
            // bare form. For example, "It has a turbo engine, so it's quick." loses "It has a ",
            // then is cut at ", so " and becomes "Turbo engine".
            for (lead in LEADS) {
                if (t.lowercase().startsWith(lead.lowercase())) {
                    // Dropping the lead's length from the original-case text matches the
                    // lowercased comparison because the leads are plain ASCII.
                    t = t.drop(lead.length)
                    break
                }
            }
            // Separators are tried in list order, not by position in the text, so ", so " wins
            // over an earlier ": ".
            for (sep in SEPARATORS) {
                val r = t.indexOf(sep)
                if (r >= 0) {
                    t = t.take(r)
                    break
                }
            }
            // Strips spaces, periods and exclamation marks from both ends.
            t = t.trim(' ', '.', '!')
            return if (t.isEmpty()) text else t.replaceFirstChar { it.uppercase() }
        }

    /** A short bullet — just the point, no leads, no follow-on sentences. Falls back to the full
     *  sentence so nothing ever renders blank. */
    val bullet: String
        get() {
            var t = text.trim()
            when (kind) {
                // Removes every exact-case "Fun fact: " anywhere in the text, not just a leading
                // one.
                Kind.FUN_FACT -> t = t.replace("Fun fact: ", "")
                Kind.FEATURE -> {
                    for (l in BULLET_LEADS) {
                        if (t.lowercase().startsWith(l.lowercase())) {
                            t = t.drop(l.length); break
                        }
                    }
                    // Keeps only the first sentence, and only when the ". " is not at index 0. For
                    // example, "It comes with heated seats. They're great." becomes "Heated
                    // seats".
                    val stop = t.indexOf(". ")
                    if (stop > 0) t = t.take(stop)
                }
                else -> { }
            }
            // Unlike cue, a trailing '!' is kept here.
            t = t.trim(' ', '.')
            if (t.isEmpty()) return text
            return t.replaceFirstChar { it.uppercase() }
        }

    companion object {
        private val LEADS = listOf(
            "Under the hood is a ", "Under the hood is an ",
            "Inside there's a ", "Inside there's an ", "Inside there's ", "Inside are ",
            "There's a ", "There's an ", "There's ",
            "It has a ", "It has an ", "It has ",
            "It's also got a ", "It's also got an ", "It's also got ",
            "It's got a ", "It's got ",
            "It's equipped with ", "It's a ", "It's an ", "It's ",
            "You get a ", "You get ",
            "Check out this ", "Check out the ",
            "Look up: that's the ",
            "Here's the ",
            "This one has ",
            "It comes with ",
            "It puts out ",
            "It gets ",
            "You've also got a ", "You've also got an ", "You've also got ",
            "And you get a ", "And you get ",
            "Plus, it has a ", "Plus, it has an ", "Plus, it has ",
            "You've got ",
            "You're gonna love ",
            "Plus, you get ",
            "Oh, and it has ",
            "Bonus: it has ",
            "And yes, it has ",
            "It features ",
            "You'll also find ",
            "It also includes ",
            "It offers ",
        )
        /**
         * This list is separate from LEADS and differs from it, so cue and bullet can strip
         * different prefixes from the same line.
         */
        private val BULLET_LEADS = listOf(
            "You've also got a ", "You've also got an ", "You've also got ",
            "And you get a ", "And you get ",
            "Plus, it has a ", "Plus, it has an ", "Plus, it has ",
            "It comes with a ", "It comes with an ", "It comes with ",
            "It has a ", "It has an ", "It has ",
            "There's a ", "There's an ", "There's ",
            "It's also got a ", "It's also got an ", "It's also got ",
            "It's got a ", "It's got ",
            "Check out these ", "Check out this ", "Check out the ",
            "You've got a ", "You've got an ", "You've got ",
            "You're gonna love ", "Plus, you get ", "Oh, and it has ",
            "Bonus: it has ", "And yes, it has ",
            "It features ", "You'll also find ",
            "It's equipped with ", "It also includes ", "It offers ",
        )
        /**
         * Markers where cue cuts off a follow-on clause.
         */
        private val SEPARATORS = listOf(", so ", " so it's ", " so you ", ", which ", " — ", ": ")
    }
}
