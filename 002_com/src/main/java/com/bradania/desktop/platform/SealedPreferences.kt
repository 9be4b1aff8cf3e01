/*
 * Acts as the platform's PreferenceSealer, encrypting the listed preference files' text with
 * SecureStore behind a fixed header. seal and open are inverses: open strips the header that seal
 * adds and decrypts the rest, and returns null for text that lacks the header.
 */
package com.bradania.desktop.platform

import android.content.PreferenceSealer
import com.bradania.zotero.zotero.SecureStore

/**
 * Seals the preference files named in [names] with [SecureStore], behind a
 * header that marks them as sealed.
 */
object SealedPreferences : PreferenceSealer {

  /** Marks a sealed file. */
  private const val HEADER = "bradania-sealed-v1\n"

  // The preference files that are stored sealed.
  val names = setOf("billing", "billing.desktop", "purchase_allowance", "account.bradania")

  /**
   * The header is added only after encryption, so open can tell sealed text from plain text
   * without decrypting it.
   */
  override fun seal(plain: String): String = HEADER + SecureStore.encrypt(plain)

  /**
   * Opens [sealed], or yields null when it does not start with the header;
   * otherwise whatever [SecureStore.decrypt] makes of the rest.
   */
  override fun open(sealed: String): String? {
    // Text without the header, including unsealed older files, yields null instead of being passed
    // to decrypt.
    if (!sealed.startsWith(HEADER)) return null
    // removePrefix drops exactly one copy of the header, so a payload that itself begins with the
    // header text is passed on intact.
    return SecureStore.decrypt(sealed.removePrefix(HEADER))
  }

}
