/*
 * Holds one named scenario: timestamped value-and-text entries, a cost sum, a color and debug
 * text.
 */
package dalmezo

import java.time.LocalDateTime

data class ScenarioData(val name: String, var entries: MutableList<Triple<LocalDateTime, Double, String>> = mutableListOf(), var sumCosts: Double, var color: String, var debug: String)
