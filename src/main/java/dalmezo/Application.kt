/*
 * Starts the Spring application with scheduling and caching turned on and component scanning over
 * the dalmezo package. Once the context is up, it prints the name of every bean that context
 * defines.
 */
package dalmezo

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.cache.annotation.EnableCaching
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.ComponentScan
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication
@EnableAutoConfiguration
@EnableScheduling
@EnableCaching
@ComponentScan("dalmezo")
class Application {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val ctx: ApplicationContext = SpringApplication.run(Application::class.java, *args)
            println("Let's inspect the beans provided by Spring Boot:")
            // Sorting the bean names makes the printed list alphabetical, so its order does not
            // depend on the order in which beans were registered.
            ctx.beanDefinitionNames.sorted().forEach {
                println(it)
            }
        }
    }
}
