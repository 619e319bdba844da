/*
 * Shows the user carried in the home response, or a single placeholder line when there is none. It
 * reads no other field of home.
 */
package com.elrilia.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elrilia.mobile.model.MobileHomeResponse

/**
 * The signed-in user of the home.
 */
@Composable
fun ProfileTab(home: MobileHomeResponse?) {
    val user = home?.user
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (user == null) {
            Text("No profile loaded")
            // Leaves only the Column lambda, so nothing below is drawn without a user.
            return@Column
        }
        // A blank full name falls back to the username.
        Text(user.fullName.ifBlank { user.username }, style = MaterialTheme.typography.titleLarge)
        Text("Username: ${user.username}")
        Text("Role: ${user.role}")
        Text(if (user.verified) "Verified" else "Not verified")
    }
}
