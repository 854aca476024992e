/*
 * Keeps the settings screen state in step with the app's default shared preferences. On creation
 * it reads every stored key into one SettingsUiState, falling back to fixed defaults, and exposes
 * it read-only as uiState. Each public setter writes one string key with apply() and then applies
 * a copy-based change to the state, so the write is queued before the flow emits. Terminal
 * connection fields go through a second helper that edits only the nested TpeConfig.
 */
package com.rallatro.smartsales.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.preference.PreferenceManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val applicationContext: Context
) : ViewModel() {

    /**
     * Default preferences of the application context, shared by the initial load and every writer
     * below.
     */
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

    /**
     * Changed only through update, which applies each change to the latest value, so concurrent
     * setters do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        loadPreferences() // Call to initial load
    }

    /**
     * Builds the whole state in one update, so collectors see the loaded values in a single
     * emission rather than field by field.
     */
    private fun loadPreferences() {
        viewModelScope.launch {
            val currentTpeTerminal = sharedPreferences.getString("payment_terminal", "Planet") ?: "Planet"
            val tpeHost = sharedPreferences.getString("host", "localhost") ?: "localhost"
            // The port default depends on the stored terminal: with "Planet" a missing key gives
            // "1236", otherwise "", which becomes a null port below.
            val tpePortString = sharedPreferences.getString("port", if (currentTpeTerminal == "Planet") "1236" else "")
            // Any empty or non-numeric text gives null, e.g. "" or "abc" both give port = null.
            val tpePort = tpePortString?.toIntOrNull()
            val tpeTid = sharedPreferences.getString("tid", "") ?: ""
            val tpeLid = sharedPreferences.getString("lid", "") ?: ""
            val initialTpeConfig = TpeConfig(
                host = tpeHost,
                port = tpePort,
                tid = tpeTid,
                lid = tpeLid
            )

            // copy leaves any SettingsUiState fields not listed here at their current values.
            _uiState.update {
                it.copy(
                    serverUrl = sharedPreferences.getString("url", "server.example") ?: "server.example",
                    storeBrand = sharedPreferences.getString("enseigne", "") ?: "",
                    storeNumber = sharedPreferences.getString("magasin", "") ?: "",
                    cashRegisterNumber = sharedPreferences.getString("caisse", "") ?: "",
                    backButtonBehavior = BackButtonBehavior.fromPreference(sharedPreferences.getString("back_button_behavior", null)),
                    selectedPaymentTerminal = currentTpeTerminal,
                    socketConfig = initialTpeConfig
                )
            }
        }
    }

    /**
     * Each simple setter pairs a preference key with the state field it mirrors; the key must
     * match the one read in loadPreferences, or the value shown now would not be the one loaded
     * next time.
     */
    fun updateServerUrl(newUrl: String) {
        updatePreference("url", newUrl) { it.copy(serverUrl = newUrl) }
    }

    fun updateStoreBrand(newBrand: String) {
        updatePreference("enseigne", newBrand) { it.copy(storeBrand = newBrand) }
    }

    fun updateStoreNumber(newNumber: String) {
        updatePreference("magasin", newNumber) { it.copy(storeNumber = newNumber) }
    }

    fun updateCashRegisterNumber(newNumber: String) {
        updatePreference("caisse", newNumber) { it.copy(cashRegisterNumber = newNumber) }
    }

    fun updateBackButtonBehavior(newBehavior: BackButtonBehavior) {
        updatePreference("back_button_behavior", newBehavior.preferenceValue) { it.copy(backButtonBehavior = newBehavior) }
    }

    /**
     * The fallback config reads the same keys as loadPreferences, but picks the port default from
     * newTerminal rather than the stored terminal.
     */
    fun updateSelectedPaymentTerminal(newTerminal: String) {
        updatePreference("payment_terminal", newTerminal) {
            currentState ->
            // Keep the existing socket config; only build one from preferences when none is set
            val updatedSocketConfig = currentState.socketConfig ?: TpeConfig(
                host = sharedPreferences.getString("host", "localhost") ?: "localhost",
                port = sharedPreferences.getString("port", if (newTerminal == "Planet") "1236" else "")?.toIntOrNull(),
                tid = sharedPreferences.getString("tid", "") ?: "",
                lid = sharedPreferences.getString("lid", "") ?: ""
            )
            currentState.copy(selectedPaymentTerminal = newTerminal, socketConfig = updatedSocketConfig)
        }
    }

    fun updateTPESocketConfigHost(newHost: String) {
        updateTPESocketConfigPreference("host", newHost) { it.copy(host = newHost) }
    }

    /**
     * Only text that parses as an Int is kept: "8080" stores "8080" and port 8080, while "80a"
     * stores "" and sets port to null, which loads back as null too.
     */
    fun updateTPESocketConfigPort(newPort: String) {
        runCatching {
            val portInt = newPort.toIntOrNull()
            updateTPESocketConfigPreference("port", portInt?.toString() ?: "") { it.copy(port = portInt) }
        }
    }

    fun updateTPESocketConfigTid(newTid: String) {
        updateTPESocketConfigPreference("tid", newTid) { it.copy(tid = newTid) }
    }

    fun updateTPESocketConfigLid(newLid: String) {
        updateTPESocketConfigPreference("lid", newLid) { it.copy(lid = newLid) }
    }

    /**
     * The key is written and queued for disk before the state change, and both steps run together
     * in one viewModelScope coroutine.
     */
    private fun updatePreference(key: String, value: String, stateUpdater: (SettingsUiState) -> SettingsUiState) {
        viewModelScope.launch { // Utilise la coroutine du ViewModel
            with(sharedPreferences.edit()) {
                putString(key, value)
                apply() // Tâche asynchrone en arrière-plan
            }
            // Mise à jour immédiate du StateFlow
            _uiState.update { currentState ->
                stateUpdater(currentState)
            }
        }
    }

    /**
     * The preference is always written, but the state changes only when socketConfig is non-null;
     * otherwise the edit is persisted yet not reflected in uiState.
     */
    private fun updateTPESocketConfigPreference(key: String, value: String, configUpdater: (TpeConfig) -> TpeConfig) {
        viewModelScope.launch {
            with(sharedPreferences.edit()){
                putString(key,value)
                apply()
            }
            _uiState.update { currentState ->
                currentState.socketConfig?.let{
                    config ->
                    currentState.copy(socketConfig = configUpdater(config))
                }?: currentState
            }
        }
    }
}
