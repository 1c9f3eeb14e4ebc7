package app.obnovio

/** Navigation kinds, for the system back gesture. Each kind carries its depth in the navigation
 *  hierarchy; Home is the root at depth 0. */
internal enum class ScreenKind(val depth: Int) { HOME(0), SETTINGS(1), CAR(1), SCANNER(2) }
