/*
 * Tests the plugin under Robolectric by playing the engine's part: each test's own BinaryMessenger
 * gets both channel handlers when the plugin is built, and the invoke and listen helpers fetch
 * them by channel name. The advertise helper feeds the scan callbacks held by Robolectric's shadow
 * scanner, so scanDevice must run first, and listen must run before that for events to be kept.
 */
package net.quatanix.flutter.ok_ok_flutter_plugin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanSettings
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OkOkFlutterPluginTest {
  private val mac = "AA:BB:CC:DD:EE:01"
  // Raw weight 753 with one decimal in kg, impedance 500, type bit set, number bit clear.
  private val record = intArrayOf(0x10, 0xFF, 0, 0, 0x02, 0xF1, 0x01, 0xF4, 0, 0, 0x20, 0, 0, 0, 0, 0, 0)
  private val messenger = BinaryMessenger()
  private val binding = FlutterPlugin.FlutterPluginBinding(messenger)
  /**
   * Attaching in the initializer puts both handlers in messenger.handlers before any test body
   * runs.
   */
  private val plugin = OkOkFlutterPlugin().also { it.onAttachedToEngine(binding) }
  /**
   * A getter, so each use reads the default adapter of the current Robolectric run.
   */
  private val adapter get() = BluetoothAdapter.getDefaultAdapter()
  private fun activeScans() = shadowOf(adapter.bluetoothLeScanner).activeScans

  @Test
  fun platformVersionUnknownMethodAndDetach() {
    assertEquals("Android " + Build.VERSION.RELEASE, messenger.invoke("getPlatformVersion"))
    assertEquals("notImplemented", messenger.invoke("connect"))
    plugin.onDetachedFromEngine(binding)
    assertNull(messenger.handlers["ok_ok_flutter_plugin"])
    assertNull(messenger.handlers["ok_ok_flutter_plugin_scan"])
  }

  @Test
  fun scanDeviceEnablesAdapterAndFiltersOnUpperCaseMac() {
    shadowOf(adapter).setEnabled(false)
    // An empty address starts an unfiltered scan, and the call is expected to enable the adapter
    // that was disabled just before.
    assertNull(messenger.invoke("scanDevice", ""))
    assertTrue(adapter.isEnabled)
    assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, activeScans()[0].scanSettings()!!.scanMode)
    assertTrue(activeScans()[0].scanFilters().isEmpty())
    // Each scanDevice call adds one active scan, so the lowercase address is expected as the
    // second entry, upper-cased in its filter.
    messenger.invoke("scanDevice", mac.lowercase())
    assertEquals(mac, activeScans()[1].scanFilters().single().deviceAddress)
  }

  @Test
  fun advertisementBecomesOneEvent() {
    val scan = messenger.listen()
    messenger.invoke("scanDevice", "")
    // A record cut to 16 bytes and one with its second byte changed must both yield no event; only
    // the full record counts.
    advertise(mac, *record.copyOf(16))
    advertise(mac, *record.copyOf().also { it[1] = 0x16 })
    assertTrue(scan.received.isEmpty())
    advertise(mac, *record)
    // The expected weight 7530 is the raw 753 scaled by 10.
    assertEquals(listOf(mapOf("mac" to mac, "impedance" to 500, "weight" to 7530, "type" to 1, "number" to 0)), scan.received)
  }

  @Test
  fun stopScanDeviceStopsScanAndEndsStream() {
    val scan = messenger.listen()
    messenger.invoke("scanDevice", "")
    assertNull(messenger.invoke("stopScanDevice"))
    assertTrue(activeScans().isEmpty())
    assertTrue(scan.ended)
  }

  @Test
  fun registerWithHandsScanEventsToListener() {
    val older = BinaryMessenger()
    // registerWith gets its own messenger, so its handlers are taken from older and not from the
    // attached plugin's messenger.
    OkOkFlutterPlugin.registerWith(object : PluginRegistry.Registrar { override fun messenger() = older })
    val scan = older.listen()
    older.invoke("scanDevice", "")
    advertise(mac, *record)
    assertEquals(1, scan.received.size)
  }

  @Test
  fun getWeightScalesByUnitAndDecimals() {
    // Bits 4-3 pick the unit (00 kg, 01 jin, 10 lb, 11 none), bits 2-1 the decimals.
    val weights = listOf("00000000", "00000010", "00000100", "00001000", "00001010", "00001100",
      "00010000", "00010010", "00010100", "00011000", "0001").map { plugin.getWeight(it, 1000) }
    // With input 1000, kg with decimal bits 00 gives 10000, jin with 00 gives 5000, and the none
    // unit and the four-character string both leave 1000 unchanged.
    assertEquals(listOf(10000, 100000, 1000, 5000, 50000, 500, 4532, 45320, 453, 1000, 1000), weights)
  }

  private fun person(sex: Int, age: Int, height: Int, weight: Int, impedance: Int) = hashMapOf<String, Any>(
    "sex" to sex, "age" to age, "height" to height, "weight" to weight, "impedance" to impedance)

  @Test
  fun getCSBiasDataFollowsInputs() {
    // Weight is in tenths of a kg and impedance in tenths of an ohm, the units cs_bias_v235
    // expects.
    val man = messenger.invoke("getCSBiasData", person(1, 30, 175, 753, 5000)) as Map<*, *>
    val woman = messenger.invoke("getCSBiasData", person(0, 25, 160, 550, 6000)) as Map<*, *>
    val keys = setOf("bmi", "bfp", "bmc", "bmr", "bwp", "fc", "ma", "mc", "pp", "sbc", "sbw", "slm", "smm", "vfr", "wc")
    assertEquals(keys, man.keys)
    assertEquals(keys, woman.keys)
    // 75.3 kg over 1.75 m squared gives about 24.59.
    assertEquals(75.3 / (1.75 * 1.75), man["bmi"] as Double, 1e-9)
    assertEquals(22 * 1.6 * 1.6, woman["sbw"] as Double, 1e-9)
    assertTrue((man["bfp"] as Double) < (woman["bfp"] as Double))
    // Age 10 is outside 18..99, so cs_bias_v235 returns a non-zero result and the plugin is
    // expected to answer with an empty map.
    assertEquals(emptyMap<String, Any>(), messenger.invoke("getCSBiasData", person(1, 10, 175, 753, 5000)))
  }
}
