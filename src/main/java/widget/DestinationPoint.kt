package widget

/** The courier destination point sent with delivery price requests. */
data class DestinationPoint(val latitude: Double, val longitude: Double)
