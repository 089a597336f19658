/*
 * Boots the whole application through its main entry point and checks the captured standard output
 * for the bean-listing header and for the controller's bean name.
 */
package dalmezo

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension

@ExtendWith(OutputCaptureExtension::class)
class ApplicationTest {

    @Test
    fun `main boots Spring and prints the bean names`(output: CapturedOutput) {
        // Port 0 lets the embedded server bind any free port, so this run cannot collide with a
        // server that is already listening.
        Application.main(arrayOf("--server.port=0"))
        assertTrue(output.out.contains("Let's inspect the beans provided by Spring Boot:\n"))
        assertTrue(output.out.lines().contains("simulationController"))
    }
}
