/*
 * Forwards each edited LID string, unchanged, to the view model's LID updater.
 */
package com.rallatro.smartsales.settings

internal class UpdateTpeLidReference(
    private val receiver: SettingsViewModel
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.updateTPESocketConfigLid(value)
    }
}
