/*
 * Enumerates four screen identifiers, with no fields or behavior attached.
 */
package com.belsalix.app

enum class AppScreen {
    HOME,
    DIAGNOSTICS,
    REPORT_DETAIL,
    HISTORY,
}
