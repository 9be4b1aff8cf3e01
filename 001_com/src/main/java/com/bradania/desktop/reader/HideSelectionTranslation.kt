package com.bradania.desktop.reader
