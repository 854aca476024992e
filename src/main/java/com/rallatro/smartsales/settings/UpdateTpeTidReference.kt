/*
 * Forwards each edited TID string, unchanged, to the view model's TID updater.
 */
package com.rallatro.smartsales.settings

internal class UpdateTpeTidReference(
    private val receiver: SettingsViewModel
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.updateTPESocketConfigTid(value)
    }
}
