/*
 * Peak-shaving strategy that charges while the per-step usage is at or below peak and discharges
 * when usage exceeds it. Scenario.handle caps each amount requested here by the storage limits.
 */
package dalmezo.model

import kotlin.time.Duration

class LoadScenario(name: String, powerStorage: PowerStorage, simulationStep: Duration, color: String, val peak: Int=35):
        Scenario(name, powerStorage, simulationStep, color) {

    override fun decisionToCharge(currentEnergyUsage: Double, currentEnergyPrice: Double) =
            currentEnergyUsage <= peak

    /**
     * Requests the gap up to peak: with peak 35 and usage 20, it asks for 15.
     */
    override fun decisionHowMuchToCharge(currentEnergyUsage: Double, currentEnergyPrice: Double) =
            peak - currentEnergyUsage

    override fun decisionHowMuchToDischarge(currentEnergyUsage: Double, currentEnergyPrice: Double) =
            currentEnergyUsage - peak

    override fun decisionToDischarge(currentEnergyUsage: Double, currentEnergyPrice: Double)  =
            currentEnergyUsage > peak

}
