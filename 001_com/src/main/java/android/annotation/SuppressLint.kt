package android.annotation

/** Marks a lint finding as looked at; it has no effect at run time. */
@Retention(AnnotationRetention.SOURCE)
annotation class SuppressLint(vararg val value: String)
