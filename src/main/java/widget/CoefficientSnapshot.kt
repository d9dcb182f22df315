package widget

/**
 * The coefficients shown by the overlay, where they were requested and when. cached marks values
 * kept from an earlier answer.
 */
data class CoefficientSnapshot(
    val latitude: Double,
    val longitude: Double,
    val coefficients: List<CoefficientItem>,
    val cached: Boolean,
    val updatedAt: Long = System.currentTimeMillis(),
)
