/*
 * Builds the terminal labels from string resources and lays out their buttons in a full-width
 * single-choice segmented row. The label strings are also the values matched against the selected
 * terminal.
 */
package com.rallatro.smartsales.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.rallatro.smartsales.BuildConfig
import com.rallatro.smartsales.R

internal class PaymentTerminalRow(
    private val viewModel: SettingsViewModel,
    private val uiState: State<SettingsUiState>
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // When Adyen is disabled, takeIf yields null and listOfNotNull drops it. That leaves three
        // labels instead of four, and the button shapes follow the shorter count.
        val paymentTerminals = listOfNotNull(
            stringResource(id = R.string.planet),
            // Adyen is only offered when it is enabled in the build
            stringResource(id = R.string.adyen).takeIf { BuildConfig.ADYEN_ENABLED },
            stringResource(id = R.string.concert),
            stringResource(id = R.string.worldline)
        )

        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth()
        ) {
            // A new button holder is created on each composition and run in the row's scope.
            PaymentTerminalButtons(paymentTerminals, viewModel, uiState)(this)
        }
    }
}
