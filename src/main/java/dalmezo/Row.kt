/*
 * Pairs one timestamp with the numeric values recorded at that time.
 */
package dalmezo

import java.time.LocalDateTime

data class Row(val instant: LocalDateTime, val values: List<Double>)
