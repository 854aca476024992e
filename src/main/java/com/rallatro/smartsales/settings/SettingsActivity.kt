/*
 * Builds the settings form in Compose from the state of a Hilt-provided SettingsViewModel.
 * SettingsScreen collects the view model's uiState and recomposes on each new value. Every field
 * and segment sends its change straight to a view model update method, and the new state flows
 * back as what is shown. The server, cash register, back button, terminal choice and terminal
 * configuration sections sit in one scrolling column.
 */
package com.rallatro.smartsales.settings

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.rallatro.smartsales.R

import dagger.hilt.android.AndroidEntryPoint

/**
 * Settings screen, opened from MainActivity after the admin code. Each edit is saved at once by
 * SettingsViewModel; MainActivity reads the preferences again when this screen closes.
 */
@AndroidEntryPoint(ComponentActivity::class)
class SettingsActivity : Hilt_SettingsActivity() {

    /**
     * Hilt_SettingsActivity performs the injection and supplies the view model factory this
     * delegate uses, so the superclass must match the base class named in the annotation; the view
     * model is created on first access and kept across configuration changes.
     */
    private val viewModel: SettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    SettingsScreen(viewModel)
                }
            }
        }
    }
}

@Composable
private fun SettingsScreen(viewModel: SettingsViewModel) {
    // collectAsState subscribes for as long as SettingsScreen is composed, and reading value here
    // makes every state change recompose the whole form.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = stringResource(id = R.string.settings_title), style = MaterialTheme.typography.headlineSmall)

        SectionTitle(stringResource(id = R.string.settings_server_name))
        PreferenceTextField(stringResource(id = R.string.settings_url), state.serverUrl, viewModel::updateServerUrl)
        PreferenceTextField(stringResource(id = R.string.settings_store_brand), state.storeBrand, viewModel::updateStoreBrand)
        PreferenceTextField(stringResource(id = R.string.settings_store_number), state.storeNumber, viewModel::updateStoreNumber)

        SectionTitle(stringResource(id = R.string.settings_cashier))
        PreferenceTextField(
            stringResource(id = R.string.settings_cashier_number),
            state.cashRegisterNumber,
            viewModel::updateCashRegisterNumber
        )

        SectionTitle(stringResource(id = R.string.settings_back_button))
        // The list order fixes the segment order and feeds itemShape, so the first and last
        // segments get the rounded outer corners.
        val behaviors = listOf(
            BackButtonBehavior.HOME_PAGE to stringResource(id = R.string.settings_back_home_page),
            BackButtonBehavior.PREVIOUS_PAGE to stringResource(id = R.string.settings_back_previous_page)
        )
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // A segment shows as selected only while the saved behavior equals it; a click goes
            // through the view model, and the selection moves once the new state arrives.
            behaviors.forEachIndexed { index, (behavior, label) ->
                SegmentedButton(
                    selected = state.backButtonBehavior == behavior,
                    onClick = { viewModel.updateBackButtonBehavior(behavior) },
                    shape = SegmentedButtonDefaults.itemShape(index = index, count = behaviors.size),
                    label = { Text(text = label) }
                )
            }
        }

        SectionTitle(stringResource(id = R.string.settings_choose_terminal))
        // PaymentTerminalRow returns content that is invoked here with this Column as receiver,
        // and it gets uiState itself rather than the current value.
        PaymentTerminalRow(viewModel, uiState)(this)

        SectionTitle(stringResource(id = R.string.settings_tpe_planet))
        // Worldline and Adyen are reached through an intent, so they take no host, port or tid.
        val isIntentBased = state.selectedPaymentTerminal in listOf(
            stringResource(id = R.string.worldline),
            stringResource(id = R.string.adyen)
        )
        // The flag compares the stored terminal choice with the two localized labels, so a stored
        // value spelled any other way counts as not intent-based.
        TpeConfigGroup(isIntentBased, viewModel, uiState)(this)
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text = text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}
