/*
 * Exercises scenario bookkeeping. LoadScenario and PriceScenario move energy into and out of a
 * PowerStorage on each handle call and log the resulting value as the last entry.
 * ReferenceScenario turns total usage and the per-period maximum into costs.
 */
package dalmezo.model

import java.time.LocalDateTime
import kotlin.time.Duration.Companion.minutes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScenarioTest {

    private val time = LocalDateTime.of(2023, 1, 2, 0, 0)

    @Test
    fun `handle charges below the peak, discharges above it and keeps the dod floor`() {
        val storage = PowerStorage(0.0, 1.0, 100.0, 100.0, 100.0)
        val scenario = LoadScenario("load", storage, 15.minutes, "", peak = 50)

        assertEquals(1.0, scenario.handle(time, 100.0, 0.02))
        assertEquals(0.25, storage.soc, 1e-9)
        assertEquals(200.0, scenario.scenarioData.entries.last().second)

        scenario.handle(time, 240.0, 0.02)
        assertEquals(0.15, storage.soc, 1e-9)
        assertEquals(200.0, scenario.scenarioData.entries.last().second)
        assertTrue(scenario.scenarioData.entries.last().third.contains("discharged"))

        // With the 0.3 floor, the storage is expected not to discharge: soc stays at 0.3, the full
        // 320.0 is logged, and 80.0 becomes the per-period maximum.
        val floored = LoadScenario("load", PowerStorage(0.3, 0.9, 100.0, 100.0, 100.0), 15.minutes, "", peak = 50)
        floored.handle(time, 320.0, 0.02)
        assertEquals(0.3, floored.powerStorage!!.soc)
        assertEquals(320.0, floored.scenarioData.entries.last().second)
        assertEquals(80.0, floored.maximumExternalUsagePerPeriod)

        val price = PriceScenario("price", PowerStorage(1.0, 1.0, 100.0, 100.0, 100.0), 15.minutes, color = "")
        // The 40.0 load is expected to be covered entirely from storage, which logs 0.0 external
        // use and leaves soc at 0.9.
        price.handle(time, 40.0, 0.1)
        assertEquals(0.0, price.scenarioData.entries.last().second)
        assertEquals(0.9, price.powerStorage!!.soc, 1e-9)
    }

    @Test
    fun `calculateTotalCosts picks the tariff by the 2500 hour line`() {
        fun costs(total: Double): Double {
            val scenario = ReferenceScenario("ref", 15.minutes, "black")
            scenario.totalExternalUsage = total
            scenario.maximumExternalUsagePerPeriod = 7.5
            scenario.calculateTotalCosts()
            return scenario.scenarioData.sumCosts
        }
        // Both totals use the same 7.5 maximum. These assertEquals calls on doubles have no
        // tolerance, so the cost formula must reproduce the rounded figures exactly.
        assertEquals(3932.3, costs(25000.0))
        assertEquals(8729.1, costs(75000.0))
    }
}
