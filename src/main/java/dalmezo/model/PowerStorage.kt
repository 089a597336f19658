/*
 * Holds a battery's fixed limits and its mutable charge state and cycle count, which
 * Scenario.handle reads and updates each step.
 */
package dalmezo.model

data class PowerStorage(
        var soc:Double = 0.50,
        // 0-1
        val dod: Double = 0.95,
        val capacityKwh:Double = 250.0,
        val chargeSpeedKwh:Double = 30.0,
        val dischargeSpeedKwh: Double = 30.0,
        val efficiencyCharge: Double = 100.0,
        val efficiencyDischarge: Double = 100.0,
        var chargeCycles:Double = 0.0

) {

}
