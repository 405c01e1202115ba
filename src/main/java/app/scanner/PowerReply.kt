package app.scanner

/**
 * Turns the power the R3 USB reader set into the reply: kind 7 (setPowerDbm) answers the dBm as a
 * Double, as the other readers do; any other kind (setPowerLevel) answers true.
 */
class PowerReply(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(power: Any?): Any? = when (kind) {
        7 -> (power as Int).toDouble()
        else -> true
    }
}
