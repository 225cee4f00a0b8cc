package com.belsalix.app.ui.theme

import androidx.compose.material3.Typography

/**
 * Material 3 default type scale; the screens set their own sizes where they differ.
 */
val Typography = Typography()
