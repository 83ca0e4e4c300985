package com.privinor.core.connection.aa

/** Intent actions, extras, and the command catalogue shared by the app process and the engine process. */
object AaProtocol {
    // Commands: app process -> engine process (explicit broadcast to AaCommandReceiver).
    const val ACTION_COMMAND = "com.privinor.app.action.AA2_COMMAND"
    // Engine events: engine process -> app process.
    const val ACTION_EVENT = "com.privinor.app.action.AA2_EVENT"
    // Coarse lifecycle state: engine process -> app process.
    const val ACTION_STATE = "com.privinor.app.action.AA2_STATE"
    // Sent when a stop() finished; carries the token, service_stopped and, when known, group_released.
    const val ACTION_STOPPED = "com.privinor.app.action.AA2_STOPPED"

    /**
     * The receiver treats every command starting with "start" as a session start: it sets the
     * wireless address and refreshes the sizes. New start commands must keep that prefix.
     */
    const val COMMAND_START_USB = "start_usb"
    const val COMMAND_USB_PERMISSION = "usb_permission"
    const val COMMAND_START_SELF = "start_self"
    const val COMMAND_START_WIRELESS = "start_wireless"
    /**
     * Besides stopping, this clears the wireless address so it cannot carry into a later session.
     */
    const val COMMAND_STOP = "stop"
    const val COMMAND_VOICE = "voice"
    const val COMMAND_POKE = "poke"
    const val COMMAND_RESWITCH_USB = "reswitch_usb"
    const val COMMAND_SET_SIZE = "set_size"
    /**
     * Also sent by the handler's afterDial callback.
     */
    const val COMMAND_REPORT = "report"

    const val EXTRA_COMMAND = "command"
    const val EXTRA_VEHICLE_PROFILE = "vehicle_profile"
    const val EXTRA_ADDRESS = "address"
    const val EXTRA_KEEP_GROUP = "keep_group"
    const val EXTRA_KIND = "kind"
    const val EXTRA_DETAIL = "detail"
    const val EXTRA_MESSAGE = "message"
    const val EXTRA_CONNECTION = "connection"
    const val EXTRA_FIRST_FRAME = "first_frame"
    const val EXTRA_SERVICE_RUNNING = "service_running"
    /**
     * Preferred over the platform's "device" extra when both are present.
     */
    const val EXTRA_USB_DEVICE = "usb_device"
    // Identifies which stop an ACTION_STOPPED broadcast answers.
    const val EXTRA_TOKEN = "token"
    // Rides the ACTION_STOPPED broadcast: whether the service was stopped.
    const val EXTRA_SERVICE_STOPPED = "service_stopped"
    // Rides the ACTION_STOPPED broadcast when known: whether the group was released.
    const val EXTRA_GROUP_RELEASED = "group_released"
    /**
     * Whole percent; the receiver uses 100 when it is absent.
     */
    const val EXTRA_SIZE_PERCENT = "size_percent"

    // Coarse connection states.
    const val CONNECTION_CONNECTING = "Connecting"
    const val CONNECTION_STARTING_TRANSPORT = "StartingTransport"
    const val CONNECTION_TRANSPORT_STARTED = "TransportStarted"
    const val CONNECTION_HANDSHAKE_COMPLETE = "HandshakeComplete"
    const val CONNECTION_CONNECTED = "Connected"
    const val CONNECTION_ERROR = "Error"
    const val CONNECTION_DISCONNECTED = "Disconnected"

    // Process name suffix of the engine process.
    const val ENGINE_PROCESS_SUFFIX = ":aa"

    // Event kinds that cross the process boundary.
    const val KIND_AOA_STALE = "CARLINK_AOA_STALE"
    const val KIND_AOA_RESWITCH = "CARLINK_AOA_RESWITCH"
    const val KIND_START_REFUSED = "CARLINK_START_REFUSED"
    const val KIND_AOA_SWITCH_FAILED = "CARLINK_AOA_SWITCH_FAILED"
    const val KIND_USB_DEVICE_MISSING = "CARLINK_USB_DEVICE_MISSING"
    const val KIND_BROUGHT_TO_FRONT = "CARLINK_BROUGHT_TO_FRONT"
    const val KIND_START_DECISION = "CARLINK_START_DECISION"
    /**
     * AaLiveSize waits for this kind. Its detail is "live=true" only when the size was applied
     * live.
     */
    const val KIND_SIZE = "CARLINK_SIZE"

    /** Parse a "key=value;key=value" event/state detail string into a map. */
    fun parseDetail(detail: String?): Map<String, String> =
        (detail ?: "").split(';').mapNotNull { part ->
            val i = part.indexOf('=')
            // Splits at the first '=', so values may contain '='. Parts with no '=' or an empty
            // key are dropped, and the last duplicate key wins. Null gives an empty map. Example:
            // "live=true;a=b=c;=x;y" gives {live=true, a=b=c}.
            if (i <= 0) null else part.substring(0, i).trim() to part.substring(i + 1).trim()
        }.toMap()
}
