/*
 * Forwards each edited host string, unchanged, to the view model's host updater.
 */
package com.rallatro.smartsales.settings

internal class UpdateTpeHostReference(
    private val receiver: SettingsViewModel
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.updateTPESocketConfigHost(value)
    }
}
