package android.os

// Host "hardware name" stand-in so code reading Build.MODEL links and behaves sanely.
object Build {
    @JvmField
    val MODEL: String = "${System.getProperty("os.name")} ${System.getProperty("os.arch")}"
}
