package dk.mo2.commissioner.vm

import dk.mo2.commissioner.model.DALIGear

/** Returns this list sorted by short address ascending. */
private fun List<DALIGear>.sortedByShortAddress(): List<DALIGear> =
    sortedBy { it.shortAddress }
