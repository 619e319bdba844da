/*
 * Lists the three main tabs: Home, Device and Profile.
 */
package com.elrilia.mobile.ui.screens

enum class MainTab { Home, Device, Profile }
