/*
 * Runs energy-storage simulations over a load profile priced with hourly spot prices, and returns
 * the data of each scenario for display. runSimulation takes a battery capacity and peak threshold
 * either from the caller or from an exhaustive grid search in getBestScenario. It then feeds every
 * reading into a reference scenario without storage and a load scenario with storage. Both get the
 * same timestamp, usage and price, so their results can be compared. Afterwards each scenario's
 * summed values are rounded, its color is copied into its data and its total costs are computed.
 */
package dalmezo.sim

import dalmezo.ScenarioResult
import dalmezo.csv.Loader
import dalmezo.csv.Writer
import dalmezo.model.LoadScenario
import dalmezo.model.PowerStorage
import dalmezo.model.ReferenceScenario
import dalmezo.model.Scenario

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Duration
import java.time.temporal.ChronoUnit
import java.util.Locale

import kotlin.time.toKotlinDuration

import org.springframework.stereotype.Service

@Service
class SimulationService(val loader: Loader, val writer: Writer) {
    val decimalFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.ROOT))


    fun runSimulation(loadProfileFile: ByteArray? = null, powerValueKw: Int? = 250, optimal: Boolean = false): ScenarioResult {

        // Simulate given capacity
        var capacityKwh = 250.0
        // A null powerValueKw leaves the 250 kWh default; otherwise its value is used as the
        // capacity in kWh.
        powerValueKw?.let { capacityKwh = it.toDouble() }
        var peak = findPeak(capacityKwh)

        // Simulate optimal capacity
        if (optimal) {
            // The optimal search replaces both capacity and peak; the earlier capacity is kept
            // only when the best scenario's storage reports no capacity.
            val scenario = getBestScenario(loadProfileFile)
            capacityKwh = scenario.powerStorage?.capacityKwh ?: capacityKwh
            peak = scenario.peak
        }

        val simulationStep = Duration.ofMinutes(15).toKotlinDuration()
        val withoutStorage = ReferenceScenario("Kurve ohne Speicher", simulationStep, "black")
        val withStorage = LoadScenario("Ladeszenario (bei Über/Unterlast) mit $capacityKwh Kwh Batterie",
            PowerStorage(0.0, 1.0, capacityKwh, capacityKwh, capacityKwh, 0.0, 0.0, 0.0),
            simulationStep, "#1720A1", peak)

        val spotPrices = loader.readPricesFromXML()
        val loadProfile = loader.readEnergyUsage(loadProfileFile)


        loadProfile.map {

            // reduces timestamp to hour-level to look up the price of that hour
            val currentPrice = spotPrices[it.timestamp.truncatedTo(ChronoUnit.HOURS)] ?: 0.0
            // An hour with no spot price is priced at 0.0, and both scenarios receive identical
            // inputs for each reading.
            withoutStorage.handle(it.timestamp, it.usage, currentPrice)
            withStorage.handle(it.timestamp, it.usage, currentPrice)
        }


        val scenarios = listOf<Scenario>(withoutStorage, withStorage)
        val totalCostsPerScenario = mutableMapOf<String, Double>()
        // For each scenario, the second component of every entry is summed and stored rounded
        // before calculateTotalCosts runs.
        scenarios.forEach { scenario ->
            val totalUsage = scenario.scenarioData.entries.sumOf { it.second }
            scenario.scenarioData.sumCosts = decimalFormat.format(totalUsage).toDouble()
            scenario.scenarioData.color = scenario.color
            scenario.calculateTotalCosts()
        }

        println(totalCostsPerScenario)

        // The reference scenario's data comes first in the result, the storage scenario's second.
        return ScenarioResult(scenarios.map { it.scenarioData })

    }

    private fun getBestScenario(file: ByteArray?): LoadScenario {
        val simulationStep = Duration.ofMinutes(15).toKotlinDuration()
        val spotPrices = Loader().readPricesFromXML()
        val loadProfile = Loader().readEnergyUsage(file)


        var minimumPeakUsage = Double.MAX_VALUE
        var bestLoadScenario: LoadScenario = LoadScenario(
            "Optimized",
            PowerStorage(),
            simulationStep,
            ""
        )

        // Even c from 2 to 80 gives 40 capacities from 200 to 8000 kWh in 200 kWh steps. Even p
        // from 2 to 62 gives 31 peak values, so 1240 scenarios each replay the whole profile.
        IntRange(1, 80).filter { it % 2 == 0 }.forEach { c ->
            val capacityCase = c * 100.0
            IntRange(1, 63).filter { it % 2 == 0 }.forEach { p ->
                val powerStorage = PowerStorage(0.0, 1.0, capacityCase, capacityCase, capacityCase, 0.0, 0.0, 0.0)
                val loadScenario = LoadScenario(
                    "Load with peak test$p",
                    powerStorage,
                    simulationStep,
                    "",
                    peak = p
                )
                loadProfile.map {
                    // reduce timestamp to hour-level to look up the price of that hour
                    val currentPrice = spotPrices[it.timestamp.truncatedTo(ChronoUnit.HOURS)] ?: 0.0
                    loadScenario.handle(it.timestamp, it.usage, currentPrice)
                }
                // Only a strictly lower maximum wins, so on ties the earlier scenario is kept: the
                // smaller capacity, then the smaller peak. Costs are computed only for the
                // winners.
                if (loadScenario.maximumExternalUsagePerPeriod < minimumPeakUsage) {
                    loadScenario.calculateTotalCosts()
                    minimumPeakUsage = loadScenario.maximumExternalUsagePerPeriod
                    bestLoadScenario = loadScenario

                    // With a 15-minute step, 60 / 15 = 4, which scales a per-period figure to an
                    // hourly rate for the log.
                    println("Scenario beat the minimum: ${loadScenario.roundForDisplaying(minimumPeakUsage * (60 / loadScenario.simulationStep.inWholeMinutes))} with peak switch ${loadScenario.peak * (60 / loadScenario.simulationStep.inWholeMinutes)} and Capacity: ${loadScenario.powerStorage?.capacityKwh} price: ${ loadScenario.roundForDisplaying( loadScenario.scenarioData.sumCosts)} + DEBUG: ${loadScenario.scenarioData.debug}")
                }
            }
        }
        println("Scenario picked for minimum: ${bestLoadScenario.roundForDisplaying(minimumPeakUsage * (60 / bestLoadScenario.simulationStep.inWholeMinutes))} with peak switch ${bestLoadScenario.peak * (60 / bestLoadScenario.simulationStep.inWholeMinutes)} and Capacity: ${bestLoadScenario.powerStorage?.capacityKwh} price: ${ bestLoadScenario.roundForDisplaying( bestLoadScenario.scenarioData.sumCosts)} + DEBUG: ${bestLoadScenario.scenarioData.debug}")

        // If no candidate falls below Double.MAX_VALUE, the placeholder "Optimized" scenario with
        // a default PowerStorage is returned.
        return bestLoadScenario
    }

    /**
     * Maps capacity to a peak threshold in three bands: below 1000 kWh gives 50, below 2000 gives
     * 35, otherwise 25. For example, 250 gives 50 and 1500 gives 35.
     */
    private fun findPeak(capacityKwh: Double): Int {
        return when {
            capacityKwh < 1000.0 -> {
                50
            }
            capacityKwh < 2000.0 -> {
                35
            }
            else -> {
                25
            }
        }
    }
}
