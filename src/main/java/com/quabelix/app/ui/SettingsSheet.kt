package com.quabelix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quabelix.app.R
import com.quabelix.app.links.PolicyLinkOpener
import com.quabelix.app.models.LicenseStatus

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsSheet(
    uiState: QuabeLixState,
    onLoggingChange: (Boolean) -> Unit,
    onClear: () -> Unit,
    onUpgrade: () -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    ModalBottomSheet(onDismissRequest = onClose) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(stringResource(R.string.settings_sheet_title), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.settings_sheet_warning), color = MaterialTheme.colorScheme.error)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.logging_toggle_title))
                    Text(stringResource(R.string.logging_toggle_subtitle), style = MaterialTheme.typography.bodySmall)
                }
                Switch(checked = uiState.loggingEnabled, onCheckedChange = onLoggingChange)
            }
            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                val (label, color) = licenseStatusLabel(uiState.licenseStatus)
                SuggestionChip(onClick = IgnoredStatusChipClick, label = { SettingsStatusLabel(label, color)() })
                Spacer(Modifier.weight(1f))
                OutlinedButton(onClick = onClear, enabled = uiState.licenseStatus != LicenseStatus.MISSING) {
                    Text("Clear license")
                }
            }
            OutlinedButton(onClick = onUpgrade) {
                Icon(painterResource(R.drawable.ic_upgrade), contentDescription = stringResource(R.string.upgrade_icon_desc))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.upgrade_button))
            }
            HorizontalDivider()
            Text(stringResource(R.string.policy_section_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.policy_section_body), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { PolicyLinkOpener.openWebsite(context) }) { Text(stringResource(R.string.policy_app_website)) }
            TextButton(onClick = { PolicyLinkOpener.openPrivacy(context) }) { Text(stringResource(R.string.policy_privacy)) }
            TextButton(onClick = { PolicyLinkOpener.openTerms(context) }) { Text(stringResource(R.string.policy_terms)) }
            TextButton(onClick = { PolicyLinkOpener.openEula(context) }) { Text(stringResource(R.string.policy_eula)) }
            TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(R.string.settings_sheet_close))
            }
        }
    }
}
