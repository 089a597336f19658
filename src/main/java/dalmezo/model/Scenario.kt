/*
 * Simulates one storage strategy step by step. handle scales a step's usage to a per-step amount,
 * lets the subclass decisions charge or discharge the storage within its limits, and records the
 * resulting external draw, its cost and a note in scenarioData. The running total and the highest
 * step draw accumulate across calls, so calculateTotalCosts must run after the last handle call.
 */
package dalmezo.model

import dalmezo.ScenarioData
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import kotlin.time.Duration

abstract class Scenario(val name: String, val powerStorage: PowerStorage?, val simulationStep: Duration, val color:String) {
    /**
     * Sum of per-step external amounts after clamping negatives to zero.
     */
    var totalExternalUsage: Double = 0.0
    /**
     * Highest per-step external amount, tracked before clamping.
     */
    var maximumExternalUsagePerPeriod: Double = 0.0
    val scenarioData: ScenarioData = ScenarioData(name, ArrayList(), 0.0, "black", "")

    fun handle(currentTime: LocalDateTime, currentEnergyUsageInternal: Double, currentEnergyPrice: Double): Double {
        var charged = false
        var actionString = ""
        // usage > 0 means current draw
        var currentEnergyUsage = calcFractionKw(currentEnergyUsageInternal)

        // The 0.9999 bound treats a nearly full battery as full, so no tiny top-up charges happen.
        if (powerStorage != null && powerStorage.soc < 0.9999 && decisionToCharge(currentEnergyUsage, currentEnergyPrice)) {
            val oldSoc = powerStorage.soc
            val chargeKwMax = calcFractionKw(powerStorage.chargeSpeedKwh)
            // Free room, e.g. capacity 250 at soc 0.9 leaves 25.
            val chargeKwMaximumTechnical = chargeKwMax.coerceAtMost( powerStorage.capacityKwh - powerStorage.soc * powerStorage.capacityKwh)
            // Final amount is the smallest of speed, free room and the strategy's request. A
            // 15-minute step with speed 30 allows 7.5.
            val chargeKw = chargeKwMaximumTechnical.coerceAtMost(decisionHowMuchToCharge(currentEnergyUsage, currentEnergyPrice))
            powerStorage.soc = (powerStorage.capacityKwh * powerStorage.soc + chargeKw) / powerStorage.capacityKwh
            // Each charge or discharge adds the moved fraction of capacity, so filling from empty
            // to full adds 1.0.
            powerStorage.chargeCycles = powerStorage.chargeCycles + Math.abs(powerStorage.soc - oldSoc)
            actionString = "${name}# Internalusage:${currentEnergyUsageInternal} - charged ${roundForDisplaying(chargeKw)} with ${roundForDisplaying(calcKwh(chargeKw))}kwh from ${roundForDisplaying(oldSoc, 4)} -> ${roundForDisplaying(powerStorage.soc, 4)}"
            // Energy used for charging is drawn externally on top of usage.
            currentEnergyUsage += chargeKw
            charged = true
        }
        // A step either charges or discharges, never both. Discharge needs soc above the 1-dod
        // floor and a positive internal usage.
        if (powerStorage != null && !charged && powerStorage.soc > (1 - powerStorage.dod) && currentEnergyUsageInternal > 0 && decisionToDischarge(currentEnergyUsage, currentEnergyPrice)) {
            val oldSoc = powerStorage.soc
            val disChargeKwMax = calcFractionKw(powerStorage.dischargeSpeedKwh)
            // Never discharges more than the current usage, so external draw does not go below
            // zero from discharging.
            val disChargeKwTechnical = currentEnergyUsage.coerceAtMost(disChargeKwMax)

            val disChargeKw = disChargeKwTechnical.coerceAtMost(decisionHowMuchToDischarge(currentEnergyUsage, currentEnergyPrice))
            val newSoc = (powerStorage.capacityKwh * powerStorage.soc - disChargeKw) / powerStorage.capacityKwh
            // If the discharge would cross the floor, the whole step is skipped rather than
            // reduced.
            if (newSoc >= (1-powerStorage.dod)) {
                powerStorage.soc = newSoc
                powerStorage.chargeCycles = powerStorage.chargeCycles + Math.abs(oldSoc - powerStorage.soc)
                actionString = "${name}# Internalusage:${currentEnergyUsageInternal} - discharged ${roundForDisplaying(disChargeKw)} with ${roundForDisplaying(calcKwh(disChargeKw))}kwh  from ${roundForDisplaying(oldSoc, 4)} to ${roundForDisplaying(powerStorage.soc, 4)}"
                currentEnergyUsage -= disChargeKw
            }
        }

        if (currentEnergyUsage > this.maximumExternalUsagePerPeriod) {
            this.maximumExternalUsagePerPeriod = currentEnergyUsage
        }

        // price is minimum 0
        val truncatedEnergyUsage =  currentEnergyUsage.coerceAtLeast(0.0)
        this.totalExternalUsage += truncatedEnergyUsage
        val calculatedPrice = truncatedEnergyUsage * currentEnergyPrice
        // Stores the unclamped amount converted back to a rate with calcKwh.
        scenarioData.entries.add(Triple(currentTime, calcKwh(currentEnergyUsage), actionString))
        return calculatedPrice
    }

    abstract fun decisionToDischarge(energyUsageInternal: Double, currentEnergyPrice: Double): Boolean
    abstract fun decisionToCharge(energyUsageInternal: Double, currentEnergyPrice: Double): Boolean
    abstract fun decisionHowMuchToCharge(currentEnergyUsageInternal: Double, currentEnergyPrice: Double): Double
    abstract fun decisionHowMuchToDischarge(currentEnergyUsageInternal: Double, currentEnergyPrice: Double): Double


    /**
     * BigDecimal(d) takes the exact binary value before HALF_UP rounding.
     */
    fun roundForDisplaying(d:Double, decimals:Int=2) = BigDecimal(d).setScale(decimals, RoundingMode.HALF_UP).toDouble()

    /**
     * inWholeMinutes drops seconds. With a 15-minute step, calcKwh multiplies by 4 and
     * calcFractionKw by 0.25.
     */
    fun calcKwh(kwStep:Double) = kwStep*(60.0/simulationStep.inWholeMinutes)
    fun calcFractionKw(kwh:Double) = kwh*(simulationStep.inWholeMinutes/60.0)


    fun calculateTotalCosts() {


        val maximumUsagePeakInKwH = calcKwh(maximumExternalUsagePerPeriod)
        // With no external usage there is no peak either, so this counts 0 hours, not 0/0.
        val hoursPerYearUsed:Double = if (maximumUsagePeakInKwH > 0) this.totalExternalUsage / maximumUsagePeakInKwH else 0.0

        // The band depends on hours of use: a total of 100000 over a peak of 50 gives 2000 hours,
        // which selects the first prices.
        val pricePerKwYear = if (hoursPerYearUsed < 2500) 51.16 else 270.97
        val pricePerKwHours = if (hoursPerYearUsed < 2500) 0.0959 else 0.0080

        val priceForMaximum:Double = maximumUsagePeakInKwH * pricePerKwYear
        val priceForUsage = (this.totalExternalUsage * pricePerKwHours)

        // Continuing that example, 50*51.16 + 100000*0.0959 = 2558 + 9590 = 12148.
        scenarioData.sumCosts = roundForDisplaying(priceForMaximum+priceForUsage)
        scenarioData.debug = "T:${roundForDisplaying(this.totalExternalUsage)}/MAX:${roundForDisplaying(maximumUsagePeakInKwH)}/H:${roundForDisplaying(hoursPerYearUsed)}"


    }
}
