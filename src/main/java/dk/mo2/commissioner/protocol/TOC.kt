/*
 * Collects integer codes for TOC commands, the idle state, interface types and device responses as
 * compile-time constants.
 */
package dk.mo2.commissioner.protocol

object TOC {
    const val CMD_STATE      = 0
    const val CMD_LIST       = 1
    const val CMD_REFRESH    = 2
    const val STATE_IDLE     = 0
    const val INTERFACE_DMX  = 0
    const val INTERFACE_DALI = 218 // 0xDA

    // Device response codes
    const val RESP_ACK       = 0
    const val RESP_ACK_TIMER = 1
}
