package com.bradania.desktop.translation

/**
 * Hooks run around the translation model's files, replaceable at runtime.
 */
object TranslationModelEvents {
	/** Runs once an install has finished; measures the speed when it is set to automatic. */
	@Volatile var afterInstall: () -> Unit = {
		if (TranslationSpeed.automatic) TranslationSpeed.startMeasuring(retryAll = false)
	}

	/** Starts an explicit speed measurement. */
	@Volatile var remeasure: () -> Unit = {
		TranslationSpeed.startMeasuring(retryAll = true)
	}
}
