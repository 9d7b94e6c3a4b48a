package dk.mo2.commissioner.vm

import dk.mo2.commissioner.model.DMXFixture

/** Returns this list sorted by DMX address ascending (null = unknown, sorts as 9999). */
private fun List<DMXFixture>.sortedByDmxAddress(): List<DMXFixture> =
    sortedBy { it.dmxAddress ?: 9999 }
