package com.belsalix.app.model

/**
 * Outcome of a check derived from a report's readings.
 */
enum class CheckStatus { PASS, WARN, FAIL }

/**
 * One derived check shown on a history card as "label = value".
 */
data class DerivedCheck(
    val label: String,
    val value: String,
    val status: CheckStatus
)
