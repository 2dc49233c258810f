// The example: plays the Flutter engine's and a Dart app's part around the plugin, under
// Robolectric (the Android host). Run it with `mvn -q test -Dtest=OkOkFlutterPluginExample`.
package net.quatanix.flutter.ok_ok_flutter_plugin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Dart's side of one method call or of the scan stream: keeps what the plugin sends. */
class Dart : MethodChannel.Result, EventChannel.EventSink {
  val received = ArrayList<Any?>()
  var ended = false
  override fun success(result: Any?) { received.add(result) }
  override fun notImplemented() { received.add("notImplemented") }
  override fun endOfStream() { ended = true }
}

/**
 * Runs the handler synchronously. single() throws unless the plugin replied exactly once before
 * returning, and the cast throws if the channel was never registered.
 */
fun BinaryMessenger.invoke(method: String, arguments: Any? = null): Any? {
  val dart = Dart()
  (handlers["ok_ok_flutter_plugin"] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), dart)
  return dart.received.single()
}

fun BinaryMessenger.listen(): Dart =
  Dart().also { (handlers["ok_ok_flutter_plugin_scan"] as EventChannel.StreamHandler).onListen(null, it) }

/** Plays the scale: hands one advertisement to the scan callbacks that Robolectric holds. */
fun advertise(mac: String, vararg bytes: Int) {
  val adapter = BluetoothAdapter.getDefaultAdapter()
  // The bytes are one advertising structure: a length byte of 0x10 (16 bytes follow), then the
  // type 0xFF for manufacturer-specific data.
  val record = ScanRecord.parseFromBytes(ByteArray(bytes.size) { bytes[it].toByte() })
  // RSSI -60 dBm and a timestamp of 0 are arbitrary; only the device and record matter here.
  val result = ScanResult(adapter.getRemoteDevice(mac), record, -60, 0)
  shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
}

@RunWith(RobolectricTestRunner::class)
class OkOkFlutterPluginExample {
  @Test
  fun run() {
    val messenger = BinaryMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(messenger)
    val plugin = OkOkFlutterPlugin()
    plugin.onAttachedToEngine(binding)
    println("getPlatformVersion: " + messenger.invoke("getPlatformVersion"))
    // The stream is subscribed before the scan starts so the sink is in place when the
    // advertisement arrives.
    val scan = messenger.listen()
    messenger.invoke("scanDevice", "aa:bb:cc:dd:ee:01")
    // Raw weight 0x02F1 = 753 with one decimal (75.3 kg), impedance 0x01F4 = 500 ohms, flags 0x21.
    advertise("AA:BB:CC:DD:EE:01", 0x10, 0xFF, 0, 0, 0x02, 0xF1, 0x01, 0xF4, 0, 0, 0x21, 0, 0, 0, 0, 0, 0)
    println("scan event: " + scan.received)
    val event = scan.received[0] as Map<*, *>
    // Event weight 7530 / 10 = 753 tenths of a kg and impedance 500 * 10 = 5000 tenths of an ohm,
    // which puts both inside the ranges getCSBiasData accepts.
    val person = hashMapOf<String, Any>("sex" to 1, "age" to 30, "height" to 175,
      "weight" to event["weight"] as Int / 10, "impedance" to event["impedance"] as Int * 10)
    println("getCSBiasData: " + messenger.invoke("getCSBiasData", person))
    // Stopping the scan also ends the stream, so scan.ended prints true.
    messenger.invoke("stopScanDevice")
    println("stream ended: " + scan.ended)
    plugin.onDetachedFromEngine(binding)
    println("detached, handlers: " + messenger.handlers)
  }
}
