/*
 * Maps each RDM command class to its wire byte, with every response one above its request.
 */
package dk.mo2.commissioner.protocol

enum class RDMCommandClass(val raw: Int) {
    DISCOVERY(0x10),
    DISCOVERY_RESPONSE(0x11),
    GET(0x20),
    GET_RESPONSE(0x21),
    SET(0x30),
    SET_RESPONSE(0x31),
}
