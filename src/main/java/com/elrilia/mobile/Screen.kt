/*
 * Defines exactly three screens as sealed singletons, each pairing a route string with a title.
 */
package com.elrilia.mobile

// Screen navigation routes
sealed class Screen(val route: String, val title: String) {
    object DeviceList : Screen("device_list", "Devices")
    object DeviceControl : Screen("device_control", "Control")
    object DeviceSettings : Screen("device_settings", "Settings")
}
