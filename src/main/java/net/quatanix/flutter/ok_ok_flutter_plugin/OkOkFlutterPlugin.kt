/*
 * Bridges Dart code to Android Bluetooth LE scanning and to the CSBiasAPI body-composition
 * calculation. Method-channel calls are routed by onMethodCall: scanDevice starts a scan whose
 * callback decodes matching advertising records into maps, and stopScanDevice stops it and closes
 * the event stream. Decoded readings reach Dart only through the eventSink stored by onListen, so
 * Dart must listen on the event channel before scanning or the readings are dropped. getCSBiasData
 * is a separate request and reply that turns user details plus a measured impedance into a map of
 * results.
 */
package net.quatanix.flutter.ok_ok_flutter_plugin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build

import chipsea.bias.v235.CSBiasAPI

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class OkOkFlutterPlugin: FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {

  private lateinit var channel : MethodChannel
  private lateinit var eventChannel: EventChannel
  /**
   * Stays null until Dart listens; onCancel does not clear it, so after a cancel the old sink
   * stays stored.
   */
  private var eventSink: EventChannel.EventSink? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ok_ok_flutter_plugin")
    channel.setMethodCallHandler(this)

    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "ok_ok_flutter_plugin_scan")
    eventChannel.setStreamHandler(this)
  }

  /**
   * Arguments are cast without checks: scanDevice expects a String, where an empty string means no
   * address filter, and getCSBiasData expects a map of Int values.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else if(call.method == "scanDevice") {
      scanDevice(call.arguments as String, result)
    } else if(call.method == "stopScanDevice") {
      stopScanDevice()
      result.success(null)
    } else if(call.method == "getCSBiasData") {
      getCSBiasData(call.arguments as HashMap<String, Any>, result)
    } else {
      result.notImplemented()
    }
  }

  // Scales the raw weight according to two bit pairs of the flag string
  fun getWeight(flagBits: String, weight: Int): Int {
    var data = weight
    // byteToBit always returns eight characters, so this guard only matters for other callers.
    if (flagBits.length < 8) {
      return data
    }
    // Index 0 of the bit string is the most significant bit, so these take bits 4–3 and bits 2–1.
    // For example, "00001000" gives unitBits "01" and decimalBits "00", which selects
    // weight * 10 / 2.
    val unitBits = flagBits.substring(3, 5)
    val decimalBits = flagBits.substring(5, 7)
    // Any unitBits value not listed, such as "11", leaves the weight unscaled.
    when (unitBits) {
      "00" -> when (decimalBits) {
        "01" -> data = weight * 100
        "10" -> data = weight
        else -> data = weight * 10
      }
      "01" -> when (decimalBits) {
        "01" -> data = weight * 100 / 2
        "10" -> data = weight / 2
        else -> data = weight * 10 / 2
      }
      "10" -> when (decimalBits) {
        "01" -> data = (weight * 0.4532 * 100).toInt()
        "10" -> data = (weight * 0.4532).toInt()
        else -> data = (weight * 0.4532 * 10).toInt()
      }
    }
    return data
  }

  /**
   * Masking with 0xFF stops sign extension, so byte -1 gives "ff" and not "ffffffff"; single
   * digits are padded, so 0x05 gives "05".
   */
  private fun bytesToHexString(src: ByteArray): List<String> {
    val hexList = ArrayList<String>()
    var hex: String
    if (src.isEmpty()) {
      return hexList
    }
    for (element in src) {
      hex = Integer.toHexString(element.toInt() and 0xFF)
      if (hex.length < 2) {
        hex = "0$hex"
      }
      hexList.add(hex)
    }
    return hexList
  }

  /**
   * The result is most significant bit first, so 0x08 gives "00001000"; the "and 1" after each
   * shift keeps one bit even for negative bytes.
   */
  private fun byteToBit(b: Byte): String {
    return ("" + (b.toInt() shr 7 and 1)
            + (b.toInt() shr 6 and 1) + (b.toInt() shr 5 and 1)
            + (b.toInt() shr 4 and 1) + (b.toInt() shr 3 and 1)
            + (b.toInt() shr 2 and 1) + (b.toInt() shr 1 and 1)
            + (b.toInt() shr 0 and 1))
  }

  /**
   * Android requires the filter address in upper case, so "aa:bb:cc:dd:ee:ff" is converted before
   * it is used.
   */
  private fun scanDevice(mac: String, result: Result) {
    val builder = ScanSettings.Builder()
    builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
    val bluetoothScanFilters: MutableList<ScanFilter> =
            ArrayList()
    if (mac.isNotEmpty()) {
      bluetoothScanFilters.add(ScanFilter.Builder().setDeviceAddress(mac.uppercase()).build())
    }
    val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    // If the adapter is not on yet when the second check runs, no scan starts, but Dart is still
    // told the call succeeded.
    if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
      bluetoothAdapter.enable()
    }
    if(bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
      bluetoothAdapter.bluetoothLeScanner.startScan(bluetoothScanFilters, builder.build(), scanCallback)
    }
    result.success(null)
  }

  /**
   * endOfStream closes the Dart stream, which Dart can listen to again before the next scan.
   */
  private fun stopScanDevice() {
    val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    if(bluetoothAdapter != null) {
      val bluetoothLeScanner: BluetoothLeScanner? = bluetoothAdapter.bluetoothLeScanner
      if(bluetoothLeScanner != null) {
        bluetoothLeScanner.stopScan(scanCallback)
      }
    }
    if(eventSink != null) {
      eventSink!!.endOfStream()
    }
  }

  /**
   * Scanning is started and stopped with this same instance, because stopScan only stops the scan
   * that was registered with that callback.
   */
  private val scanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      super.onScanResult(callbackType, result)
      val device = result.device
      val scanRecord = result.scanRecord
      if (scanRecord != null && scanRecord.bytes != null) {
        val bytes = scanRecord.bytes
        // Only records starting with 0x10 0xFF are parsed
        if (bytes.size >= 17 && (bytes[0].toInt() and 0xff) == 0x10 && (bytes[1].toInt() and 0xff) == 0xff) {
          // A record that fails to parse is printed and skipped, so one bad packet does not end
          // the scan.
          try {
            val hexStr = bytesToHexString(bytes)
            val flagBits = byteToBit(bytes[10])
            val resultData = HashMap<String, Any>()
            resultData["mac"] = device.address
            // Bytes 6 and 7 are joined big-endian, for example 0x01 and 0xF4 give "01f4", which is
            // 500.
            resultData["impedance"] = Integer.parseInt(hexStr[6] + hexStr[7], 16)
            // Bytes 4 and 5 give the raw weight, which is then scaled using the flag bits from
            // byte 10.
            resultData["weight"] = getWeight(flagBits, Integer.parseInt(hexStr[4] + hexStr[5], 16))
            // Index 2 is bit 5 of byte 10, and index 7 is bit 0, each giving 0 or 1.
            resultData["type"] = Integer.parseInt(flagBits.substring(2, 3))
            resultData["number"] = Integer.parseInt(flagBits.substring(7))
            eventSink?.success(resultData)
          } catch (e: Exception) {
            e.printStackTrace()
          }
        }
      }
    }
  }

  private fun getCSBiasData(data: HashMap<String, Any>, result: Result) {
    // These casts run before the try, so a missing or non-Int value throws here and result is
    // never answered.
    val sex = data["sex"] as Int
    val age = data["age"] as Int
    val height = data["height"] as Int
    val weight = data["weight"] as Int
    val impedance = data["impedance"] as Int
    val resultData = HashMap<String, Any>()
    try {
      val response: CSBiasAPI.CSBiasV235Resp = CSBiasAPI.cs_bias_v235(0, sex, age, height, weight, impedance, 2008)
      // On any nonzero result code, or on an exception, Dart receives an empty map and no error.
      if(response.result == 0) {
        resultData["bmi"] = response.data.BMI
        resultData["bfp"] = response.data.BFP
        resultData["bmc"] = response.data.BMC
        resultData["bmr"] = response.data.BMR
        resultData["bwp"] = response.data.BWP
        resultData["fc"] = response.data.FC
        resultData["ma"] = response.data.MA
        resultData["mc"] = response.data.MC
        resultData["pp"] = response.data.PP
        resultData["sbc"] = response.data.SBC
        resultData["sbw"] = response.data.SBW
        resultData["slm"] = response.data.SLM
        resultData["smm"] = response.data.SMM
        resultData["vfr"] = response.data.VFR
        resultData["wc"] = response.data.WC
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    result.success(resultData)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
  }

  /**
   * Stores the sink that scanCallback uses to deliver readings.
   */
  override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
    this.eventSink = events
  }

  override fun onCancel(arguments: Any?) {
  }

  companion object {
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      val channel = MethodChannel(registrar.messenger(), "ok_ok_flutter_plugin")
      val plugin = OkOkFlutterPlugin()
      channel.setMethodCallHandler(plugin)
      EventChannel(registrar.messenger(), "ok_ok_flutter_plugin_scan").setStreamHandler(plugin)
    }
  }
}
