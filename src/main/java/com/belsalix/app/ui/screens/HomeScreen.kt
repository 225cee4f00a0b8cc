/*
 * Lets the user pick a car and either the demo simulator or a paired classic-Bluetooth adapter,
 * then starts a run through actions. The paired list comes from pairedDevices and is cached with
 * remember. It is read again only when the activity's bluetoothRevision or the local refresh
 * counter changes. Car, connection mode and chosen device are local state. The start button is
 * always enabled for the simulator, but for the adapter only once a device is chosen. carOptions
 * is also read by the diagnosis coroutine to look up an EV profile by display name.
 */
package com.belsalix.app.ui.screens

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsalix.app.R
import com.belsalix.app.engine.Ioniq5BmsParser
import com.belsalix.app.model.PropulsionType
import com.belsalix.app.ui.theme.PrimaryBlueSoft
import com.belsalix.app.ui.theme.SurfaceWhite
import com.belsalix.app.ui.theme.TextPrimary
import com.belsalix.app.ui.theme.TextSecondary
import com.belsalix.app.ui.theme.WarningAmber

/**
 * Cars offered on Home; only the Ioniq 5 carries an EV profile (its experimental BMS queries).
 */
internal val carOptions = listOf(
    CarOption("Kia Niro PHEV", PropulsionType.PHEV, "Híbrido enchufable"),
    CarOption("VW Golf TSI", PropulsionType.ICE_GASOLINE, "Gasolina"),
    CarOption("Hyundai Ioniq 5", PropulsionType.BEV, "Eléctrico, con batería de tracción", Ioniq5BmsParser.PROFILE_ID),
)

/**
 * Paired devices, or null when there is no Bluetooth adapter or it is off. Without the Bluetooth
 * permission the list is empty.
 */
@Suppress("DEPRECATION")
private fun pairedDevices(): List<BluetoothDevice>? {
    // A device with no Bluetooth hardware has no default adapter and gets null. The Suppress
    // covers this deprecated lookup.
    val adapter = BluetoothAdapter.getDefaultAdapter() ?: return null
    // A switched-off adapter is treated like a missing one. The UI then shows the "off or
    // unavailable" warning rather than an empty list.
    if (!adapter.isEnabled) return null
    return try {
        // Without BLUETOOTH_CONNECT on Android 12 and later, reading bonded devices throws
        // SecurityException. A missing permission therefore looks the same as having no paired
        // adapters.
        adapter.bondedDevices.orEmpty().toList()
    } catch (denied: SecurityException) {
        emptyList()
    }
}

/**
 * Falls back to the hardware address when the name is null or reading it is refused for lack of
 * permission.
 */
private fun BluetoothDevice.label(): String =
    try { name } catch (denied: SecurityException) { null } ?: address

/**
 * Start screen: the car, demo simulator or paired ELM327, the start button and the history button.
 * actions takes (car name, propulsion, use adapter, target, adapter name).
 */
@Composable
fun HomeScreen(
    bluetoothRevision: Int,
    actions: (String, PropulsionType, Boolean, String, String?) -> Unit,
    launchAction: () -> Unit
) {
    val context = LocalContext.current
    // Defaults to the first option, the Kia Niro PHEV.
    var selectedCar by remember { mutableStateOf(carOptions.first()) }
    // The simulator is the default, so the start button is usable before any adapter is chosen.
    var useAdapter by remember { mutableStateOf(false) }
    // Used only as a remember key. Bumping it from the Actualizar button forces pairedDevices to
    // run again.
    var refreshCount by remember { mutableIntStateOf(0) }
    // Keyed on both counters. A permission grant in MainActivity bumps bluetoothRevision, so the
    // list is re-read without user action.
    val devices = remember(bluetoothRevision, refreshCount) { pairedDevices() }
    // Not keyed on the device list, so a chosen device stays selected after a refresh even if it
    // is no longer paired.
    var chosenDevice by remember { mutableStateOf<BluetoothDevice?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.obd_diagnosis),
                modifier = Modifier.weight(1f),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = TextPrimary
            )
            // The history icon calls launchAction.
            IconButton(onClick = launchAction, content = historyButtonIcon)
        }

        Text("Vehículo", fontWeight = FontWeight.SemiBold, color = TextPrimary)
        // One card per car, highlighted when it equals selectedCar; tapping it makes it the
        // selection.
        carOptions.forEach { car ->
            OptionRow(car.displayName, car.description, car == selectedCar) { selectedCar = car }
        }

        Text("Conexión", fontWeight = FontWeight.SemiBold, color = TextPrimary)
        // Both connection rows read the single useAdapter flag, so exactly one of them is shown as
        // selected.
        OptionRow("Simulador de demostración", "Respuestas grabadas, sin coche", !useAdapter) { useAdapter = false }
        OptionRow("Adaptador ELM327 emparejado", "Bluetooth clásico (SPP)", useAdapter) { useAdapter = true }

        // The adapter section is drawn only in adapter mode. Switching back to the simulator keeps
        // chosenDevice for the next switch.
        if (useAdapter) {
            val device = chosenDevice
            // A chosen device hides the list and the warnings, even if Bluetooth has since been
            // turned off. The null case is checked before the empty one, which also lets the later
            // branches use devices as non-null.
            when {
                device != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Adaptador: ${device.label()}", modifier = Modifier.weight(1f), color = TextPrimary)
                    TextButton(onClick = { chosenDevice = null }, content = changeAdapterButtonText)
                }
                devices == null -> Text(
                    "Bluetooth desactivado o no disponible. Actívalo o usa el simulador de demostración.",
                    color = WarningAmber, fontSize = 13.sp
                )
                devices.isEmpty() -> Text(
                    "No hay adaptadores emparejados. Empareja tu ELM327 en los ajustes o usa el simulador de demostración.",
                    color = WarningAmber, fontSize = 13.sp
                )
                else -> devices.forEach { paired ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The label may itself be the address when the name is unreadable, so the
                        // address can appear on both lines.
                        Column(Modifier.weight(1f)) {
                            Text(paired.label(), color = TextPrimary)
                            Text(paired.address, color = TextSecondary, fontSize = 11.sp)
                        }
                        // Choosing stores the device, and the first branch of the when then
                        // replaces the whole list.
                        OutlinedButton(onClick = { chosenDevice = paired }, content = chooseAdapterButtonText)
                    }
                }
            }
            // These buttons show in every adapter-mode case, including after a device is chosen.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Re-reads the paired devices. Returning from system settings does not do this on
                // its own.
                OutlinedButton(onClick = { refreshCount++ }, content = refreshButtonContent)
                // Opens the system Bluetooth settings so the user can pair or switch Bluetooth on.
                OutlinedButton(
                    onClick = { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
                    content = bluetoothSettingsButtonText
                )
            }
        }

        // The enabled rule below means the adapter branch always has a device, and the else branch
        // runs only in simulator mode.
        Button(
            onClick = {
                val device = chosenDevice
                if (useAdapter && device != null) {
                    // For a real adapter the target is its MAC address, and its label becomes the
                    // adapterName stored in the report.
                    actions(selectedCar.displayName, selectedCar.propulsion, true, device.address, device.label())
                } else {
                    // The simulator run passes "replay" as target and no name, so the coroutine
                    // falls back to the transport's connection name.
                    actions(selectedCar.displayName, selectedCar.propulsion, false, "replay", null)
                }
            },
            enabled = !useAdapter || chosenDevice != null,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Iniciar diagnóstico", color = SurfaceWhite)
        }
    }
}

/**
 * Both the card and its radio button call onSelect, so a tap anywhere on the row selects it. The
 * selected row gets the soft blue background.
 */
@Composable
private fun OptionRow(title: String, subtitle: String, selected: Boolean, onSelect: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = if (selected) PrimaryBlueSoft else SurfaceWhite)
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = selected, onClick = onSelect)
            Column {
                Text(title, color = TextPrimary, fontWeight = FontWeight.Medium)
                Text(subtitle, color = TextSecondary, fontSize = 12.sp)
            }
        }
    }
}
