package com.belsalix.app.model

/**
 * Used to pick which readings apply to the vehicle.
 */
enum class PropulsionType {
    ICE_GASOLINE,
    ICE_DIESEL,
    HEV,    // híbrido sin carga de red
    PHEV,   // híbrido enchufable
    BEV     // eléctrico puro
}
