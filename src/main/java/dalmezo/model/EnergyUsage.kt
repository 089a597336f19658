/*
 * Pairs a point in time with an energy usage value.
 */
package dalmezo.model

import java.time.LocalDateTime

data class EnergyUsage(val timestamp: LocalDateTime, val usage: Double) {
}
