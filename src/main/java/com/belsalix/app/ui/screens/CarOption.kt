/*
 * Holds a car's display name, propulsion, description and an optional EV profile id, defaulting to
 * null.
 */
package com.belsalix.app.ui.screens

import com.belsalix.app.model.PropulsionType

data class CarOption(
    val displayName: String,
    val propulsion: PropulsionType,
    val description: String,
    val evProfileId: String? = null
)
