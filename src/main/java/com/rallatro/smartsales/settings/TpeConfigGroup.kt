package com.rallatro.smartsales.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

import com.rallatro.smartsales.R

internal class TpeConfigGroup(
    private val isIntentBased: Boolean,
    private val viewModel: SettingsViewModel,
    private val uiState: State<SettingsUiState>
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Host, port and TID are only edited for socket-based terminals
        if (!isIntentBased) {
            val hostTitle = stringResource(id = R.string.settings_planet_host)
            val hostConfig = uiState.value.socketConfig
            // While socketConfig is null, the field shows empty text and is disabled, so no edit
            // reaches the view model.
            PreferenceTextField(
                title = hostTitle,
                value = (hostConfig?.host ?: ""),
                onValueChange = remember(viewModel) {
                    // Keyed on viewModel, so the field gets the same callback instance across
                    // recompositions.
                    UpdateTpeHostReference(viewModel)
                },
                enabled = uiState.value.socketConfig != null
            )
            val portTitle = stringResource(id = R.string.settings_planet_port)
            val portConfig = uiState.value.socketConfig
            // The port is shown with toString. KeyboardType.Number only picks the keyboard, so any
            // text can still reach the callback as a string.
            PreferenceTextField(
                title = portTitle,
                value = (portConfig?.port?.toString() ?: ""),
                onValueChange = remember(viewModel) {
                    UpdateTpePortReference(viewModel)
                },
                enabled = uiState.value.socketConfig != null,
                keyboardType = KeyboardType.Number
            )
            val tidTitle = stringResource(id = R.string.settings_planet_tid)
            val tidConfig = uiState.value.socketConfig
            PreferenceTextField(
                title = tidTitle,
                value = (tidConfig?.tid ?: ""),
                onValueChange = remember(viewModel) {
                    UpdateTpeTidReference(viewModel)
                },
                enabled = uiState.value.socketConfig != null
            )
        }
        // The LID is shown for both terminal kinds, but it is still read from and written through
        // socketConfig. It stays disabled while socketConfig is null, even for intent-based
        // terminals.
        val lidTitle = stringResource(id = R.string.settings_planet_lid)
        val lidConfig = uiState.value.socketConfig
        PreferenceTextField(
            title = lidTitle,
            value = (lidConfig?.lid ?: ""),
            onValueChange = remember(viewModel) {
                UpdateTpeLidReference(viewModel)
            },
            enabled = uiState.value.socketConfig != null
        )
    }
}
