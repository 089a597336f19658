/*
 * Exposes HTTP endpoints that run simulations through SimulationService: a POST that takes an
 * uploaded file and a power value, a GET with no parameters, and a shutdown endpoint. When
 * interval is "d", the POST result is reduced to per-day sums, and each scenario's entries are
 * replaced in place. Shutdown replies at once and exits the JVM from a background thread.
 */
package dalmezo.controller

import dalmezo.LoggerDelegate
import dalmezo.ScenarioResult
import dalmezo.sim.SimulationService
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.concurrent.thread
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

@RestController
class SimulationController @Autowired constructor(
        private val simulationService: SimulationService
) {

    companion object {
        private val logger by LoggerDelegate()
    }

    @PostMapping("/simulate")
    fun simulate(@RequestParam("file") file: MultipartFile, @RequestParam("powerValueKw") powerValueKw:String, @RequestParam("interval") interval:String, @RequestParam("optimal", required = false, defaultValue = "false") optimal: Boolean): ScenarioResult {
        println("got: ${powerValueKw} - ${optimal}")
        // toInt throws NumberFormatException for text that is not a whole number, such as "5.5".
        val scenarioResult = simulationService.runSimulation(file.bytes, powerValueKw.toInt(), optimal)
        // Any interval value other than "d" returns the entries unaggregated.
        return if(interval == "d") aggregate(scenarioResult, ChronoUnit.DAYS) else scenarioResult
    }

    private fun aggregate(scenarioResult: ScenarioResult, unitOfAggregate: ChronoUnit): ScenarioResult {
        scenarioResult.scenarios.forEach { scenario ->
            var aggregatedEntries = mutableListOf<Triple<LocalDateTime, Double, String>>()
            // distinct keeps the order of first occurrence, so the aggregated days come out in the
            // order they first appear.
            scenario.entries.map {
                it.first.truncatedTo(unitOfAggregate)
            }.distinct().forEach { day ->
                val sumOfAggregatedPeriod = scenario.entries.filter {
                    it.first.truncatedTo(unitOfAggregate) == day
                }.fold(0.0, { accumulator, next -> accumulator + next.second })
                aggregatedEntries.add(Triple(day, sumOfAggregatedPeriod, ""))

            }
            scenario.entries = aggregatedEntries
        }
        // The returned object wraps the same scenario objects that were just modified.
        return ScenarioResult(scenarioResult.scenarios)
    }

    @GetMapping("/simulate")
    fun simulate(): ScenarioResult {
        return simulationService.runSimulation()
    }

    @GetMapping("/shutdown")
    fun shutdown(): String {
        logger.info("shutdown request received")
        thread(start = true) {
            // The one-second delay gives the reply string time to reach the client before the
            // process stops.
            Thread.sleep(1000)
            System.exit(0)
            throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
        }
        return "shutting down/restarting"
    }

}
