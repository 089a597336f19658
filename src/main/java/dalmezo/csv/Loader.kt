/*
 * Loads hourly price series and energy-usage rows into timestamp-keyed structures. Prices come
 * from two sources, each yielding a map from LocalDateTime to price: a semicolon CSV in the
 * working directory and an XML file on the classpath. Usage comes from uploaded bytes or a
 * fallback CSV. Both CSV readers split lines through getRecordFromLine and pad the time column
 * before parsing.
 */
package dalmezo.csv

import dalmezo.model.EnergyUsage
import org.springframework.core.io.ClassPathResource
import org.springframework.stereotype.Service
import java.io.ByteArrayInputStream
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Scanner
import javax.xml.parsers.DocumentBuilderFactory

@Service
class Loader {
    /**
     * Expects each line to hold date, time and price in columns 0 to 2. When two lines share a
     * timestamp, the later price wins because associate overwrites earlier keys.
     */
    fun readPrices(): MutableMap<LocalDateTime, Double> {
        val records = mutableListOf<List<String>>()
        Scanner(File("Spotmarkt_Preise_01_2019_bis_07_2024.csv")).use { scanner ->
            while (scanner.hasNextLine()) {
                records.add(getRecordFromLine(scanner.nextLine()))
            }
        }
        return records
            .associate {
                // Prefixing "0" and keeping eight characters pads single-digit hours, since HH
                // needs two digits: "7:00:00" becomes "07:00:00", while "013:00:00" is cut back to
                // "13:00:00".
                LocalDateTime.parse(
                    "${it[0]} ${("0" + it[1]).takeLast(8)}",
                    DateTimeFormatter.ofPattern("M/d/yyyy HH:mm:ss")
                ) to it[2].toDouble()
            }
            .toMutableMap()
    }

    /**
     * Walks donneesMarche elements (date attribute), then their children (perimetre attribute),
     * then each hourly entry (periode attribute and text price), building one timestamp per entry.
     */
    fun readPricesFromXML(): Map<LocalDateTime, Double> {
        val result = mutableMapOf<LocalDateTime, Double>()

        val dbf = DocumentBuilderFactory.newInstance()
        val docBuilder = dbf.newDocumentBuilder()
        val doc = docBuilder.parse(ClassPathResource("2023_prices.xml").inputStream)

        doc.documentElement.normalize()

        val dayEntries = doc.getElementsByTagName("donneesMarche")

        repeat(dayEntries.length) { i ->
            val day = dayEntries.item(i)
            val dateString = day.attributes.getNamedItem("date").nodeValue
            val typeEntries = day.childNodes
            repeat(typeEntries.length) { j ->
                val type = typeEntries.item(j)
                val countryCode = type.attributes.getNamedItem("perimetre").nodeValue
                val valueList = type.childNodes
                repeat(valueList.length) { k ->
                    val entry = valueList.item(k)
                    // Same padding for the hour: "7" becomes "07" and "13" stays "13", giving
                    // strings such as "2023-01-05 07:00".
                    val hourValue = ("0" + entry.attributes.getNamedItem("periode").nodeValue).takeLast(2)
                    val costValue = entry.textContent.toDoubleOrNull()
                    val date = LocalDateTime.parse("$dateString $hourValue:00",
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    // Only the "DL" perimeter with numeric text is kept, and other entries are
                    // skipped. Dividing by 1000 turns 85.0 into 0.085. A later entry for the same
                    // hour overwrites an earlier one.
                    if (countryCode == "DL" && costValue != null) {
                        result[date] = costValue / 1000
                    }
                }
            }
        }



        return result
    }

    // lesen der Verbrauchs-CSV
    fun readEnergyUsage(content: ByteArray?): List<EnergyUsage> {
        val records = mutableListOf<List<String>>()
        // When content is null, the method reads 2023.csv from the working directory instead.
        Scanner(ByteArrayInputStream(content ?: File("2023.csv").readBytes())).use { scanner ->
            while (scanner.hasNextLine()) {
                records.add(getRecordFromLine(scanner.nextLine()))
            }
        }
        return records
            .mapNotNull {
                // Rows with fewer than two or more than three fields are dropped rather than
                // failing the whole load.
                if (it.size !in 2..3) return@mapNotNull null
                val date = it[0]
                val time = ("0" + it[1]).takeLast(8)
                // fehlender, leerer oder "---" Verbrauch zählt als 0
                val usage = if (it.size < 3 || it[2].isBlank() || it[2] == "---") 0.0 else it[2].toDouble()
                EnergyUsage(
                    LocalDateTime.parse(
                        "$date $time",
                        DateTimeFormatter.ofPattern("M/d/yyyy HH:mm:ss")
                    ),
                    usage
                )
            }
    }

    // Splitten der Zeile nach ";"
    private fun getRecordFromLine(line: String): MutableList<String> {
        // Returns the fields in line order, so callers read date, time and value at indexes 0, 1
        // and 2.
        return Scanner(line).use { rowScanner ->
            rowScanner.useDelimiter(";")
            val values: ArrayList<String> = ArrayList()
            while (rowScanner.hasNext()) {
                values.add(rowScanner.next())
            }
            values
        }
    }

}
