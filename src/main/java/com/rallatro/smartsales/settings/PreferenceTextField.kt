/*
 * Draws one full-width, single-line outlined text field with a label and a chosen keyboard type.
 * It keeps no text of its own: what it shows is the value passed in, so typing changes the screen
 * only once the caller's state feeds the new value back.
 */
package com.rallatro.smartsales.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * One labelled single-line field of the settings screen. Every edit goes straight to onValueChange.
 */
@Composable
internal fun PreferenceTextField(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(text = title) },
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}
