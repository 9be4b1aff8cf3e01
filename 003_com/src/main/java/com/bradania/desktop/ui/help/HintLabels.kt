package com.bradania.desktop.ui.help

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bradania.desktop.i18n.Strings

// The hint bubble's two buttons.

@Composable internal fun HintOkLabel() = Text(Strings.get("help.ok"))
@Composable internal fun HintMoreLabel() = Text(Strings.get("help.more"))
