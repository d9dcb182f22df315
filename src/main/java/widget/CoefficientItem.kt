package widget

/**
 * One class's coefficient. trend is the sign of the change against the value stored before for the
 * same class (1 up, -1 down, 0 unchanged or new); CoefficientStore sets it when it saves.
 */
data class CoefficientItem(
    val classKey: String,
    val coefficient: Double,
    val displayName: String,
    val trend: Int = 0,
)
