// Stand-in for the Flutter engine: only the members that the plugin calls. Whoever plays Dart
// takes a channel's handler from its BinaryMessenger by the channel's name.
package io.flutter.plugin.common

class BinaryMessenger {
  val handlers = HashMap<String, Any?>()
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) {
    // Stores the handler itself; real Flutter registers a wrapping binary message handler.
    messenger.handlers[name] = handler
  }

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun notImplemented()
  }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setStreamHandler(handler: StreamHandler?) {
    messenger.handlers[name] = handler
  }

  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink)
    fun onCancel(arguments: Any?)
  }

  interface EventSink {
    fun success(event: Any?)
    fun endOfStream()
  }
}

interface PluginRegistry {
  interface Registrar {
    fun messenger(): BinaryMessenger
  }
}
