package com.bradania.desktop.ui
