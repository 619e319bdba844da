/*
 * Keeps the UI state for controlling a relay device over HTTP and a WebSocket, and exposes it as
 * flows. connect builds an ApiClient and reads the device identity, then calls login if a saved
 * PIN is given. A successful login applies the returned status, opens a WebSocketClient with the
 * session cookie and loads the config. Relay commands report only failures to eventFlow, while
 * relay states change through WebSocket messages, fetchRelayStates or login. login needs connect
 * to have run first, because it reads the apiClient and currentIp fields that connect sets.
 */
package com.elrilia.mobile.network

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elrilia.mobile.model.DeviceStatus
import com.elrilia.mobile.model.RelayStatus
import com.elrilia.mobile.model.WebSocketMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ControlViewModel : ViewModel() {
    
    private val _uiState = MutableStateFlow(ControlUiState())
    val uiState: StateFlow<ControlUiState> = _uiState.asStateFlow()
    
    // One-time events such as errors
    private val _eventFlow = MutableStateFlow<ControlEvent?>(null)
    /**
     * Being a StateFlow, this holds the last event, and collectors see only changes of value;
     * nothing in this class sets it back to null.
     */
    val eventFlow: StateFlow<ControlEvent?> = _eventFlow.asStateFlow()
    
    private var apiClient: ApiClient? = null
    private var webSocketClient: WebSocketClient? = null
    private var currentIp: String? = null
    
    fun connect(ip: String, port: Int, cookie: String?, savedPin: String? = null) {
        viewModelScope.launch {
            // The PIN dialog opens only when there is no usable saved PIN; for example, an empty
            // or blank savedPin counts as missing.
            _uiState.value = _uiState.value.copy(isLoading = true, pinError = null, showPinDialog = savedPin.isNullOrBlank())
            
            currentIp = ip
            // Replaces any earlier client, and the cookie is set before any request is made with
            // it.
            apiClient = ApiClient.create(ip, port).apply {
                sessionCookie = cookie
            }
            
            // Drop any existing WebSocket connection
            webSocketClient?.disconnect()
            // The old socket is dropped here, and a new one is only opened by a successful login.
            webSocketClient = null
            
            // Get identity
            val identityResult = apiClient?.getIdentity()
            // A failed identity fetch only clears the loading flag and sends no error event.
            if (identityResult != null && identityResult.isSuccess) {
                val identity = identityResult.getOrThrow()
                _uiState.value = _uiState.value.copy(
                    deviceName = identity.moduleName,
                    serialNumber = identity.sn,
                    relayCount = identity.relayCount,
                    isLoading = false
                )
            } else {
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
            
            // If we have a saved PIN, try to login automatically
            if (!savedPin.isNullOrBlank()) {
                // Runs after the identity fetch has finished, because that call suspends inside
                // this coroutine; login then starts its own coroutine.
                login(savedPin)
            }
        }
    }
    
    /**
     * currentIp is kept, so a later login can still build a socket for the same address if a new
     * apiClient exists.
     */
    fun disconnect() {
        webSocketClient?.disconnect()
        webSocketClient = null
        apiClient = null
        _uiState.value = _uiState.value.copy(isWebSocketConnected = false, showPinDialog = false)
    }
    
    private fun applyStatus(status: DeviceStatus) {
        // Replaces the whole relay map; if two relays share an index, the later one in the list
        // wins.
        val relayMap = status.relays.associateBy { it.index }
        _uiState.value = _uiState.value.copy(
            deviceName = status.deviceName,
            serialNumber = status.sn,
            relayStates = relayMap,
            deviceTime = status.time.now,
            timeValid = status.time.valid,
            uptime = status.uptime
        )
    }
    
    fun fetchRelayStates() {
        viewModelScope.launch {
            val result = apiClient?.getStatus()
            if (result != null && result.isSuccess) {
                applyStatus(result.getOrThrow())
                // A successful status fetch also closes the PIN dialog.
                _uiState.value = _uiState.value.copy(showPinDialog = false)
            } else {
                _eventFlow.value = ControlEvent.ShowError("Failed to get device status")
            }
        }
    }
    
    fun toggleRelay(index: Int) {
        viewModelScope.launch {
            // A null apiClient gives null, which is not true, so it is also reported as a failure.
            if (apiClient?.toggleRelay(index)?.isSuccess != true) {
                _eventFlow.value = ControlEvent.ShowError("Failed to toggle relay")
            }
        }
    }
    
    fun setRelay(index: Int, state: Boolean) {
        viewModelScope.launch {
            if (apiClient?.setRelay(index, state)?.isSuccess != true) {
                _eventFlow.value = ControlEvent.ShowError("Failed to set relay")
                // Only setRelay refreshes after a failure, so the UI shows the device's real state
                // again; the refresh runs in its own coroutine.
                fetchRelayStates() // Refresh relay states
            }
        }
    }
    
    fun setTemporaryRelay(index: Int, seconds: Int) {
        viewModelScope.launch {
            if (apiClient?.temporaryRelay(index, seconds)?.isSuccess != true) {
                _eventFlow.value = ControlEvent.ShowError("Failed to set timer")
            }
        }
    }
    
    fun setAllRelays(state: Boolean) {
        viewModelScope.launch {
            if (apiClient?.setAllRelays(state)?.isSuccess != true) {
                _eventFlow.value = ControlEvent.ShowError("Failed to set all relays")
            }
        }
    }
    
    fun logout(onComplete: () -> Unit) {
        viewModelScope.launch {
            apiClient?.logout()
            // The client is dropped whatever the logout request returns, and onComplete runs only
            // after that.
            disconnect()
            onComplete()
        }
    }
    
    private fun handleWebSocketMessage(message: WebSocketMessage) {
        when (message) {
            is WebSocketMessage.Init -> {
                // Init rebuilds the map from scratch. For example, with relayNames ["A","B"] and
                // all four relay values present, only entries 0 and 1 are kept; with no names
                // loaded yet, the map ends up empty.
                val relayStates = mutableMapOf<Int, RelayStatus>()
                val configuredNames = _uiState.value.relayNames
                
                // Only create RelayStatus for channels that exist (relayNames configured)
                // Relay index = name index (name0 controls relay0, etc.)
                message.data.relay0?.let { if (configuredNames.getOrNull(0) != null) relayStates[0] = RelayStatus(0, configuredNames[0], it) }
                message.data.relay1?.let { if (configuredNames.getOrNull(1) != null) relayStates[1] = RelayStatus(1, configuredNames[1], it) }
                message.data.relay2?.let { if (configuredNames.getOrNull(2) != null) relayStates[2] = RelayStatus(2, configuredNames[2], it) }
                message.data.relay3?.let { if (configuredNames.getOrNull(3) != null) relayStates[3] = RelayStatus(3, configuredNames[3], it) }
                
                _uiState.value = _uiState.value.copy(
                    relayStates = relayStates,
                    deviceTime = message.data.time,
                    timeValid = message.data.timeValid
                )
            }
            is WebSocketMessage.RelayChange -> {
                val currentStates = _uiState.value.relayStates.toMutableMap()
                // A change for an index that is not in the map is ignored and leaves the state as
                // it was.
                currentStates[message.data.index]?.let { relay ->
                    currentStates[message.data.index] = relay.copy(state = message.data.state)
                    _uiState.value = _uiState.value.copy(relayStates = currentStates)
                }
            }
            is WebSocketMessage.StatusUpdate -> {
                // Update known relay states from the status update
                val updatedRelayMap = message.data.relays.associateBy { it.index }
                // Only indices already in the map are updated; relays in the update that are not
                // in the map are not added. For example, with map {0,1} and an update for {1,2},
                // only relay 1 changes.
                val currentStates = _uiState.value.relayStates.mapValues { (index, relay) ->
                    updatedRelayMap[index]?.let { relay.copy(state = it.state) } ?: relay
                }
                _uiState.value = _uiState.value.copy(
                    relayStates = currentStates,
                    deviceTime = message.data.time,
                    timeValid = message.data.timeValid
                )
            }
            is WebSocketMessage.TimeUpdate -> {
                _uiState.value = _uiState.value.copy(
                    deviceTime = message.data.time,
                    timeValid = message.data.valid
                )
            }
        }
    }
    
    fun loadConfig() {
        viewModelScope.launch {
            // A failed config load is silently ignored and keeps the old names.
            apiClient?.getConfig()?.onSuccess { config ->
                _uiState.value = _uiState.value.copy(
                    deviceName = config.deviceName,
                    relayNames = config.relayNames
                )
            }
        }
    }
    
    fun updateConfig(
        deviceName: String? = null,
        staSsid: String? = null,
        staPass: String? = null,
        pin: String? = null,
        buttonMode: Int? = null,
        relayNames: List<String>? = null,
        onResult: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            // A null apiClient leaves result null, which reports false below.
            val result = apiClient?.updateConfig(
                deviceName,
                staSsid,
                staPass,
                pin,
                buttonMode,
                relayNames
            )
            if (result != null && result.isSuccess) {
                // Reload config to ensure we have latest data
                loadConfig()
                // loadConfig starts its own coroutine, so this callback can fire before the
                // reloaded config arrives.
                onResult(true)
            } else {
                onResult(false)
            }
        }
    }
    
    override fun onCleared() {
        // viewModelScope is cancelled by the framework, but the socket has to be closed here.
        webSocketClient?.disconnect()
    }

    fun restart() {
        viewModelScope.launch {
            // The result is not checked, and no event is sent on failure.
            apiClient?.restart()
        }
    }
    
    fun login(pin: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, pinError = null)
            
            val result = apiClient?.login(pin)
            if (result != null && result.isSuccess) {
                val status = result.getOrThrow()
                // Login successful, status already contains state
                applyStatus(status)
                // The connection flag stays false until the new socket's connection listener
                // reports true.
                _uiState.value = _uiState.value.copy(
                    isWebSocketConnected = false,
                    isLoading = false,
                    showPinDialog = false,
                    pinError = null
                )
                
                // Reconnect WebSocket with new session cookie to get live updates
                webSocketClient?.disconnect()
                val ip = currentIp
                if (ip != null) {
                    // A new client is built on each login, and both listeners are attached before
                    // connect, using whatever sessionCookie the apiClient holds after login.
                    webSocketClient = WebSocketClient(ip).apply {
                        addListener { message ->
                            handleWebSocketMessage(message)
                        }
                        addConnectionListener { connected ->
                            _uiState.value = _uiState.value.copy(isWebSocketConnected = connected)
                        }
                        connect(apiClient?.sessionCookie)
                    }
                }
                
                // Load config to get relay names (don't block on this)
                loadConfig()
            } else {
                // A missing result, an exception without a message or a blank message all fall
                // back to "Invalid PIN".
                val errorMsg = result?.exceptionOrNull()?.message?.takeIf { it.isNotBlank() } ?: "Invalid PIN"
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    pinError = errorMsg
                )
                // The error goes both to the dialog's pinError and to the event flow.
                _eventFlow.value = ControlEvent.ShowError(errorMsg)
            }
        }
    }
}
