/*
 * Price-threshold strategy that charges below whenToCharge and discharges above it. At exactly the
 * threshold price it does neither.
 */
package dalmezo.model

import kotlin.time.Duration

class PriceScenario(name: String, powerStorage: PowerStorage, simulationStep: Duration, val whenToCharge:Double =0.07, color:String):
        Scenario(name, powerStorage, simulationStep, color) {
    override fun decisionToCharge(energyUsageInternal: Double, currentEnergyPrice: Double): Boolean {
        return (currentEnergyPrice < whenToCharge)
    }

    override fun decisionHowMuchToCharge(currentEnergyUsageInternal: Double, currentEnergyPrice: Double): Double {
        // Requests the whole capacity, so handle's caps on charge speed and free room decide the
        // amount and the battery fills as fast as allowed.
        return powerStorage?.capacityKwh ?:0.0
    }

    override fun decisionHowMuchToDischarge(currentEnergyUsageInternal: Double, currentEnergyPrice: Double): Double {
        // The same full request is capped in handle by the current usage and the discharge speed.
        return powerStorage?.capacityKwh ?:0.0
    }

    override fun decisionToDischarge(energyUsageInternal: Double, currentEnergyPrice: Double): Boolean {
        return (currentEnergyPrice > whenToCharge)
    }

}
