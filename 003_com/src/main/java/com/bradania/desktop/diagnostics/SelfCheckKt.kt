/*
 * Prints each check's name, padded to 28 columns, followed by its result.
 */
package com.bradania.desktop.diagnostics

fun main() {
    SelfCheck.run().forEach { (name, result) -> println("%-28s %s".format(name, result)) }
}
