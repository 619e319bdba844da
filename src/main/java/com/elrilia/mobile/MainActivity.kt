/*
 * Starts the app's only screen: on each creation it builds a PreferencesManager from the
 * application context, asks for fine and coarse location permission, then shows MainScreen inside
 * Control4RelayTheme with that manager.
 */
package com.elrilia.mobile

import android.Manifest
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.elrilia.mobile.storage.PreferencesManager
import com.elrilia.mobile.ui.theme.Control4RelayTheme

class MainActivity : ComponentActivity() {
    private lateinit var preferencesManager: PreferencesManager
    /**
     * Registered as a field initializer so it exists before the activity starts; the empty
     * callback ignores whether permissions were granted or denied.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferencesManager = PreferencesManager(applicationContext)
        
        // Request location permissions
        locationPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
        
        setContent {
            Control4RelayTheme {
                MainScreen(preferencesManager = preferencesManager)
            }
        }
    }
}
