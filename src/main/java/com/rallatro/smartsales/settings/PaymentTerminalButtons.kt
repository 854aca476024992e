/*
 * Renders the terminal labels as buttons inside a single-choice segmented row that the caller
 * supplies. The selected button is the one whose label equals the state's selected terminal, and
 * each click passes its label to the view model.
 */
package com.rallatro.smartsales.settings

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

// One segmented button per payment terminal; clicking one selects it in the view model.
internal class PaymentTerminalButtons(
    private val paymentTerminals: List<String>,
    private val viewModel: SettingsViewModel,
    private val uiState: State<SettingsUiState>
) {
    @Composable
    operator fun invoke(scope: SingleChoiceSegmentedButtonRowScope) {
        // The index and the list size give the first and last buttons the row's outer corner
        // shapes.
        paymentTerminals.forEachIndexed { index, terminal ->
            val shape = SegmentedButtonDefaults.itemShape(
                index = index,
                count = paymentTerminals.size
            )
            // Labels are compared as display strings, so the state must hold the same localized
            // text; if no label matches, no button is selected.
            val selected =
                terminal == uiState.value.selectedPaymentTerminal
            // Keyed on viewModel and terminal, so the same click lambda is reused across
            // recompositions until either one changes.
            val onClick = remember(viewModel, terminal) {
                { viewModel.updateSelectedPaymentTerminal(terminal) }
            }
            scope.SegmentedButton(
                selected = selected,
                onClick = onClick,
                shape = shape,
                label = {
                    Text(text = terminal)
                }
            )
        }
    }
}
