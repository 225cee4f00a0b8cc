/*
 * The states in which a stored trouble code can be reported.
 */
package com.belsalix.app.model

enum class DtcStatus { CONFIRMED, PENDING, PERMANENT }
