/*
 * Writes scenario data as semicolon-separated text, one line per entry, with the timestamp
 * formatted as yyyy-MM-dd HH:mm first. FileWriter replaces any existing file content.
 */
package dalmezo.csv

import dalmezo.ScenarioResult
import dalmezo.model.Scenario
import org.springframework.stereotype.Service
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.time.format.DateTimeFormatter

@Service
class Writer {
    /**
     * Writes only the last scenario in result, as "timestamp;value" lines.
     */
    fun writeToFile(path: String, result: ScenarioResult) {
        val f = File(path)
        BufferedWriter(FileWriter(f)).use { writer ->
            result.scenarios.last().entries.map {(k, v) ->
                writer.write(k.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + ";" + v + "\n")

            }
        }
    }

    /**
     * Destructures each entry of scenarioData into three components and writes them as
     * "timestamp;second;third".
     */
    fun writeToFile(path: String, result: Scenario) {
        val f = File(path)
        BufferedWriter(FileWriter(f)).use { writer ->
            result.scenarioData.entries.map {(k, v,r) ->
                writer.write(k.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + ";" + v + ";" + r + "\n")

            }
        }
    }
}
