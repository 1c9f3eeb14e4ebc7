package app.obnovio

import app.obnovio.model.Vehicle

/** A navigation destination: its kind and, where relevant, the car it shows. */
internal data class Screen(val kind: ScreenKind, val car: Vehicle?)
