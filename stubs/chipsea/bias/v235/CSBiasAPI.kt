// Working replacement for Chipsea's body-composition library (a vendor native library that no
// registry serves): the members that the plugin calls, with plain published formulas.
package chipsea.bias.v235

import kotlin.math.abs
import kotlin.math.roundToInt

object CSBiasAPI {
  class CSBiasV235Resp(val result: Int) {
    lateinit var data: Data
  }

  class Data(
    val BMI: Double, val BFP: Double, val BMC: Double, val BMR: Int, val BWP: Double,
    val FC: Double, val MA: Int, val MC: Double, val PP: Double, val SBC: Int,
    val SBW: Double, val SLM: Double, val SMM: Double, val VFR: Double, val WC: Double
  )

  /**
   * Mode 0 only; sex 1 man, 0 woman; age 18..99 years; height 90..220 cm; weight 200..1500 in
   * tenths of a kg; impedance 2000..15000 in tenths of an ohm. Other input gives a non-zero result.
   * The last argument is not used here.
   */
  @JvmStatic
  fun cs_bias_v235(mode: Int, sex: Int, age: Int, height: Int, weight: Int, impedance: Int, reserved: Int): CSBiasV235Resp {
    if (mode != 0 || sex !in 0..1 || age !in 18..99 || height !in 90..220 || weight !in 200..1500 || impedance !in 2000..15000) {
      return CSBiasV235Resp(1)
    }
    val w = weight / 10.0
    val m = height / 100.0
    val h2z = height * height / (impedance / 10.0)
    // Fat-free mass, foot-to-foot BIA (Nutrition Journal 2015)
    val ffm = 13.055 + 0.204 * w + 0.394 * h2z - 0.136 * age + 8.125 * sex
    val bmi = w / (m * m)
    val bfp = (w - ffm) / w * 100
    val standardShare = if (sex == 1) 0.15 else 0.25
    val fatGap = bfp - standardShare * 100
    val bmc = ffm * 0.068
    val sbw = 22 * m * m
    val wc = sbw - w
    val fc = sbw * standardShare - (w - ffm)
    return CSBiasV235Resp(0).apply { data = Data(
      BMI = bmi,
      BFP = bfp,
      BMC = bmc,
      BMR = (370 + 21.6 * ffm).roundToInt(),
      BWP = ffm * 0.738 / w * 100,
      FC = fc,
      MA = (age + fatGap / 2).roundToInt(),
      MC = wc - fc,
      PP = ffm * 0.194 / w * 100,
      SBC = (100 - 2 * abs(bmi - 22) - abs(fatGap)).roundToInt().coerceIn(0, 100),
      SBW = sbw,
      SLM = ffm - bmc,
      // Skeletal muscle mass (Janssen 2000)
      SMM = 0.401 * h2z + 3.825 * sex - 0.071 * age + 5.102,
      VFR = (1 + fatGap / 2).coerceAtLeast(1.0),
      WC = wc
    ) }
  }
}
