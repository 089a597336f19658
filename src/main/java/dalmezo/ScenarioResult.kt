/*
 * Wraps a list of scenarios so they can be returned together as one response.
 */
package dalmezo

data class ScenarioResult(val scenarios: List<ScenarioData>)
