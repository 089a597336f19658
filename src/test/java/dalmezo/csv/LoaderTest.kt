/*
 * Checks that the CSV loader parses semicolon-separated rows into usage readings, and that the
 * price XML read yields prices keyed by timestamp.
 */
package dalmezo.csv

import java.time.LocalDateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LoaderTest {

    @Test
    fun `readEnergyUsage drops malformed rows and counts missing usage as 0`() {
        // Rows whose usage is unparsable, blank or missing become 0. The row with only a date and
        // the row with four fields are dropped, which leaves five readings.
        val csv = "1/2/2023;0:00:00;5.5\n1/2/2023;0:15:00;---\n1/2/2023;0:30:00; \n1/2/2023;0:45:00\n" +
                "1/2/2023\n1/2/2023;1:00:00;1;2\n1/2/2023;13:00:00;7\n"
        val usage = Loader().readEnergyUsage(csv.toByteArray())
        assertEquals(listOf(5.5, 0.0, 0.0, 0.0, 7.0), usage.map { it.usage })
        assertEquals(LocalDateTime.of(2023, 1, 2, 13, 0), usage.last().timestamp)
    }

    @Test
    fun `readPricesFromXML keeps only DL prices per MWh divided by 1000`() {
        val prices = Loader().readPricesFromXML()
        assertEquals(48, prices.size)
        assertEquals(0.02536, prices[LocalDateTime.of(2023, 1, 2, 0, 0)]!!, 1e-9)
    }
}
