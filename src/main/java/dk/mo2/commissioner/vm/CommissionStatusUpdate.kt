package dk.mo2.commissioner.vm

/** Updates the human-readable commission status text in the store. */
internal class CommissionStatusUpdate(private val store: CommissionerStore) {
    /**
     * Assignment replaces the previous status, so only the latest text is kept.
     */
    suspend operator fun invoke(text: String) { store._commissionStatus.value = text }
}
