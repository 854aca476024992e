/*
 * Shows the text fields for the terminal's socket configuration. Host, port and TID appear only
 * for terminals that are not intent-based, while LID is always shown. Each field reads its value
 * from socketConfig, shows an empty string while socketConfig is null, and stays disabled until it
 * exists. Edits go to the view model through remembered function objects, one per field.
 */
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
            PreferenceTextField(
                title = stringResource(id = R.string.settings_planet_host),
                value = uiState.value.socketConfig?.host ?: "",
                onValueChange = remember(viewModel) {
                    // Remembering on viewModel keeps one callback instance across recompositions,
                    // so the field gets a stable onValueChange.
                    UpdateTpeHostReference(viewModel)
                },
                enabled = uiState.value.socketConfig != null
            )
            // The port is displayed with toString, and the typed text is passed on as a raw
            // string.
            PreferenceTextField(
                title = stringResource(id = R.string.settings_planet_port),
                value = uiState.value.socketConfig?.port?.toString() ?: "",
                onValueChange = remember(viewModel) {
                    UpdateTpePortReference(viewModel)
                },
                enabled = uiState.value.socketConfig != null,
                keyboardType = KeyboardType.Number
            )
            PreferenceTextField(
                title = stringResource(id = R.string.settings_planet_tid),
                value = uiState.value.socketConfig?.tid ?: "",
                onValueChange = remember(viewModel) {
                    UpdateTpeTidReference(viewModel)
                },
                enabled = uiState.value.socketConfig != null
            )
        }
        // This field is outside the branch, so intent-based terminals still show it, disabled
        // while socketConfig is null.
        PreferenceTextField(
            title = stringResource(id = R.string.settings_planet_lid),
            value = uiState.value.socketConfig?.lid ?: "",
            onValueChange = remember(viewModel) {
                UpdateTpeLidReference(viewModel)
            },
            enabled = uiState.value.socketConfig != null
        )
    }
}
