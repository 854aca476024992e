/*
 * Holds the settings screen state, with empty strings, home-page back behavior, the Planet
 * terminal and no socket config as defaults.
 */
package com.rallatro.smartsales.settings

data class SettingsUiState(
    val serverUrl: String = "",
    val storeBrand: String = "",
    val storeNumber: String = "",
    val cashRegisterNumber: String = "",
    val backButtonBehavior: BackButtonBehavior = BackButtonBehavior.HOME_PAGE,
    val selectedPaymentTerminal: String = "Planet",
    val socketConfig: TpeConfig? = null
)
