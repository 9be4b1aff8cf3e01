package com.bradania.mendeley.library
