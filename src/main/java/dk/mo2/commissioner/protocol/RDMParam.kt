package dk.mo2.commissioner.protocol

/** Vendor and standard PIDs used by the commission phase. */
object RDMParam {
    // subnet setup + discovery
    const val SUBNET_SETUP = 0x9001
    const val SUBNET_DISCOVERY = 0x9002
    const val DISC_UNIQUE_BRANCH = 0x0001
    const val DISC_MUTE = 0x0002
    const val DISC_UNMUTE = 0x0003

    // device info
    const val DEVICE_INFO = 0x0060
    const val DEVICE_LABEL = 0x0082
    const val MANUFACTURER_LABEL = 0x0081
    const val SOFTWARE_VERSION_LABEL = 0x00C0
    const val DMX_PERSONALITY = 0x00E0
    const val DMX_START_ADDRESS = 0x00F0

    // transport + DALI
    const val LOCAL_DISCOVERY = 0x9201
    /**
     * QUEUED_MESSAGE is a standard PID; the 0x8xxx and 0x9xxx values here lie in the RDM
     * manufacturer-specific PID range.
     */
    const val QUEUED_MESSAGE = 0x0020
    const val DALI_RESULT = 0x8802
    const val DALI_CMD = 0x8801
    const val DALI_ADDRESSES = 0x8201

    const val IDENTIFY = 0x1000        // IDENTIFY_DEVICE
    const val RESET_DEVICE = 0x1001
}
