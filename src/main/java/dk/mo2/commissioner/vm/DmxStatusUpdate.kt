package dk.mo2.commissioner.vm

/** Updates the DMX scan status text in the store. */
internal class DmxStatusUpdate(private val store: CommissionerStore) {
    /**
     * Replaces any earlier DMX status; only the latest text is kept.
     */
    suspend operator fun invoke(text: String) { store._dmxStatus.value = text }
}
