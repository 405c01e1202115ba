package app.rfid

/**
 * The RFID readers the app drives. The channel's initializeReader maps ordinals 0..3, so the
 * order stays.
 */
enum class ReaderType {
    ZEBRA_RFD8500,
    CHAINWAY_C72,
    CHAINWAY_R3_USB,
    UNKNOWN
}
