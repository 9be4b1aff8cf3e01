package com.bradania.zotero.ai

import com.bradania.mendeley.ai.OwnKeyProvider

/**
 * The steps for one provider's quick connect: the company, then getting a key, then pasting it.
 * Providers with no key page skip GET_KEY; providers that take no key skip PASTE.
 */
internal enum class QuickStep {
  COMPANY,
  GET_KEY,
  PASTE,
  ;

  companion object {
    /**
     * A null provider yields only COMPANY, e.g. a provider with a key page and a key gives all
     * three steps.
     */
    fun of(provider: OwnKeyProvider?): List<QuickStep> =
      buildList {
        add(COMPANY)
        if (provider?.keyPage != null) add(GET_KEY)
        if (provider?.takesKey == true) add(PASTE)
      }
  }
}
