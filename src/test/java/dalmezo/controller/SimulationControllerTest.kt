/*
 * Drives the simulation endpoint through MockMvc against the full Spring context. A small
 * in-memory CSV is posted as multipart together with a power value and an interval. The JSON
 * response's scenarios array is split by position into the reference scenario and the storage
 * scenario, and their entries are checked. One test calls the service directly under a German
 * locale, and one uses GET with no upload.
 */
package dalmezo.controller

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import dalmezo.Application
import dalmezo.csv.Loader
import dalmezo.csv.Writer
import dalmezo.sim.SimulationService
import java.util.Locale
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.mock.web.MockMultipartFile
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.RequestBuilder
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status

@SpringBootTest(classes = [Application::class])
@AutoConfigureMockMvc
class SimulationControllerTest(@Autowired val mockMvc: MockMvc) {

    /**
     * Two dates with two quarter-hour rows each. The part name "file" is the multipart field the
     * request attaches the upload under.
     */
    private val csv = MockMultipartFile("file", "load.csv", "text/csv",
        "3/1/2023;0:00:00;100\n3/1/2023;0:15:00;240\n3/2/2023;0:00:00;260\n3/2/2023;0:15:00;40\n".toByteArray())

    /**
     * Fails unless the status is 200, then keeps only the scenarios array. Callers destructure the
     * result, so the reference scenario is expected first and the storage scenario second.
     */
    private fun call(request: RequestBuilder): List<JsonNode> {
        val body = mockMvc.perform(request).andExpect(status().isOk).andReturn().response.contentAsString
        return ObjectMapper().readTree(body)["scenarios"].toList()
    }

    private fun post(interval: String, optimal: Boolean = false) = call(multipart("/simulate").file(csv)
        .param("powerValueKw", "300").param("interval", interval).param("optimal", optimal.toString()))

    /**
     * Entries are serialized as triples with first, second and third fields, and second holds the
     * numeric value compared here.
     */
    private fun values(scenario: JsonNode) = scenario["entries"].map { it["second"].asDouble() }

    @Test
    fun `POST simulate shaves the peak and sums per day`() {
        val (reference, storage) = post("q")
        assertEquals(listOf(100.0, 240.0, 260.0, 40.0), values(reference))
        assertTrue(storage["name"].asText().contains("300.0 Kwh"))
        assertTrue(storage["entries"].any { it["third"].asText().contains("discharged") })
        assertEquals(200.0, values(storage).max())

        // The daily interval sums each date: 100 + 240 = 340 and 260 + 40 = 300.
        val (referenceDaily, _) = post("d")
        assertEquals(listOf(340.0, 300.0), values(referenceDaily))
    }

    @Test
    fun `POST simulate with optimal takes the searched capacity and peak`() {
        val (_, storage) = post("q", optimal = true)
        assertTrue(storage["name"].asText().contains("200.0 Kwh"))
        assertEquals(200.0, values(storage).max())
    }

    @Test
    fun `simulation runs where the default locale writes a decimal comma`() {
        val default = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            val result = SimulationService(Loader(), Writer()).runSimulation("3/1/2023;0:00:00;12.5\n".toByteArray(), 300)
            assertEquals(12.5, result.scenarios.first().entries.single().second)
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun `GET simulate runs on 2023 csv`() {
        val (reference, storage) = call(get("/simulate"))
        assertEquals(192, reference["entries"].size())
        assertTrue(storage["sumCosts"].asDouble() < reference["sumCosts"].asDouble())
        assertTrue(values(storage).max() < values(reference).max())
    }
}
