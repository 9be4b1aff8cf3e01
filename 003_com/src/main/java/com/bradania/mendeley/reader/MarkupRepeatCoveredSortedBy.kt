package com.bradania.mendeley.reader
