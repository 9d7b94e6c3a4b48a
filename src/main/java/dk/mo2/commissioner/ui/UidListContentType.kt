package dk.mo2.commissioner.ui

import dk.mo2.commissioner.model.RDMDevice

/**
 * `contentType` provider for the device grid: maps a grid index to the content type of the
 * device at that index.
 */
internal fun UidListContentType(
    items: List<RDMDevice>,
    contentType: (RDMDevice) -> Any?,
): (Int) -> Any? {
    // The index must be in range for this same captured list, or the call throws.
    return {
        contentType(items[it])
    }
}
