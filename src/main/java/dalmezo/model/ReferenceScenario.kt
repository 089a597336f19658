/*
 * Baseline without storage, used to compare the other strategies against.
 */
package dalmezo.model

import kotlin.time.Duration

/**
 * Passing null storage makes handle skip both battery branches, so external usage always equals
 * internal usage. The decisions below only return false or zero and are never consulted.
 */
class ReferenceScenario(name: String, simulationStep: Duration, color:String): Scenario(name, null, simulationStep, color) {
    override fun decisionToCharge(energyUsageInternal: Double, currentEnergyPrice: Double): Boolean {
        return false;
    }

    override fun decisionHowMuchToCharge(currentEnergyUsageInternal: Double, currentEnergyPrice: Double): Double {
        return 0.0
    }

    override fun decisionHowMuchToDischarge(currentEnergyUsageInternal: Double, currentEnergyPrice: Double): Double {
        return 0.0
    }

    override fun decisionToDischarge(energyUsageInternal: Double, currentEnergyPrice: Double): Boolean {
        return false
    }

}
