package com.bradania.mendeley.translation

/** Carries translation and glossary work for an offloader. */
interface TranslationOffloadProvider {
    /**
     * Reports whether this offloader can currently take work.
     */
    val isUsable: Boolean
    fun noteUnreachable()
    @Throws(Exception::class)
    fun translate(text: String, targetLanguage: String, glossary: String?): String
    /**
     * Any failure may surface here, including ServerRefusal or Declined.
     */
    @Throws(Exception::class)
    fun makeGlossary(overview: String, targetLanguage: String): String

    /** The server refused the request. */
    class ServerRefusal(message: String) : Exception(message)

    /** The translation was declined. */
    class Declined(message: String) : Exception(message)
}
