/*
 * Closed set of events; each case either carries its own data or is a singleton without any.
 */
package com.rallatro.smartsales

sealed class MainEvent {
    data class DisplayState(val text: String, val drawable: Int) : MainEvent()

    data class RedirectUrl(val url: String) : MainEvent()

    data object ShowCloseButton : MainEvent()

    data object StartPlanetIntent : MainEvent()

    data class ToggleInteraction(val enabled: Boolean) : MainEvent()
}
