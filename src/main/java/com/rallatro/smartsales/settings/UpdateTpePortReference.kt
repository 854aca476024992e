/*
 * Forwards each edited port text, unparsed, to the view model's port updater.
 */
package com.rallatro.smartsales.settings

internal class UpdateTpePortReference(
    private val receiver: SettingsViewModel
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.updateTPESocketConfigPort(value)
    }
}
