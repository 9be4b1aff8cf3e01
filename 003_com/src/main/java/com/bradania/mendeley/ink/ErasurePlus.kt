package com.bradania.mendeley.ink
