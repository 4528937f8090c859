/*
 * Renders a provider's editable fields inside the caller's column: name, server URL, API key and
 * an enabled switch. Each field reads its value from a MutableState passed in and writes every
 * edit straight back to it, so the caller owns the state and reads it when saving. The provider
 * kind is only read here, to set the URL placeholder, and is never changed.
 */
package ru.rennerio.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Must be called from a ColumnScope so the fields stack vertically; no state is validated or
 * trimmed here, and text is stored exactly as typed.
 */
@Composable
internal fun ColumnScope.ProviderEditorFieldsContent(
    nameState: MutableState<String>,
    baseState: MutableState<String>,
    kindState: MutableState<ProviderKind>,
    keyState: MutableState<String>,
    enabledState: MutableState<Boolean>,
) {
    OutlinedTextField(
        value = nameState.value,
        onValueChange = { nameState.value = it },
        label = { Text("Название (любое)") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        textStyle = TextStyle(fontSize = 14.sp),
        modifier = Modifier.fillMaxWidth()
    )
    // The URL keyboard's Next action points input on toward the key field, while the supporting
    // text stays the same whatever kind is selected.
    OutlinedTextField(
        value = baseState.value,
        onValueChange = { baseState.value = it },
        label = { Text("URL сервера") },
        // The hint follows the selected provider kind
        placeholder = { Text(kindState.value.title) },
        supportingText = { Text("Ollama: http://хост:11434, остальные: .../v1") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        textStyle = TextStyle(fontSize = 14.sp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
        modifier = Modifier.fillMaxWidth()
    )
    // An unused key stays an empty string, and Done closes input because this is the last text
    // field.
    OutlinedTextField(
        value = keyState.value,
        onValueChange = { keyState.value = it },
        label = { Text("API-ключ") },
        placeholder = { Text("Если нужен") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        textStyle = TextStyle(fontSize = 14.sp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        modifier = Modifier.fillMaxWidth()
    )
    // The callback writes the toggled Boolean back into enabledState, mirroring how the text
    // fields update their states.
    SwitchRow("Включён", "Показывать модели этого провайдера", enabledState.value) { enabledState.value = it }
}
