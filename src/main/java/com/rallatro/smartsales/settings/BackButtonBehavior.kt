/*
 * Maps the back-button preference string to a behavior.
 */
package com.rallatro.smartsales.settings

enum class BackButtonBehavior(val preferenceValue: String) {
    HOME_PAGE("home_page"),
    PREVIOUS_PAGE("previous_page");

    companion object {
        const val PREFERENCE_KEY = "back_button_behavior"

        /**
         * A null or unrecognised stored value falls back to HOME_PAGE.
         */
        fun fromPreference(value: String?): BackButtonBehavior {
            return entries.find { it.preferenceValue == value } ?: HOME_PAGE
        }
    }
}
