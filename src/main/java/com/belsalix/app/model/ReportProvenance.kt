package com.belsalix.app.model

/**
 * Procedencia de cada diagnóstico: lectura real del vehículo, solo del
 * adaptador, demo sintética, derivada o registro antiguo sin este dato.
 */
enum class ReportProvenance {
    /**
     * Lets a report show whether each diagnosis came from the car or from elsewhere.
     */
    VEHICLE_REAL,
    ADAPTER_ONLY,
    SYNTHETIC_DEMO,
    DERIVED,
    UNKNOWN_LEGACY
}
