package com.bradania.desktop.companion

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.themes.ThemeMendeleyOrganize
import java.io.File

/**
 * The desktop's half of the Mendeley organize action. The whole job lives in
 * [ThemeMendeleyOrganize]; this wires it to the signed-in account, the
 * theme's organize store and this machine's words.
 */
object ThemeMendeleyOrganizeDesktop {

    /** Whether there is an account to file papers into at all. */
    val signedIn: Boolean get() = ThemeMendeleyOrganize.signedInAccountId() != null

    /**
     * A ready session, or null when there is no account, no papers, or the
     * paywall is not passed.
     */
    fun session(theme: File, papers: List<ThemeMendeleyOrganize.Paper>): ThemeMendeleyOrganize.Session? {
        // The account is read once here and reused for both the client and the session, so the two
        // cannot disagree.
        val accountId = ThemeMendeleyOrganize.signedInAccountId() ?: return null
        if (papers.isEmpty()) return null
        // The paywall is checked last, so a missing account or an empty paper list never reaches
        // the gate.
        if (!Paywall.require(Analytics.PaywallGate.SEND_NOTES)) return null
        return ThemeMendeleyOrganize.Session(
            title = theme.nameWithoutExtension,
            themeKey = ResearchThemes.organizeKey(theme),
            papers = papers,
            client = ThemeMendeleyOrganize.MendeleyOrganizeClient(
                MendeleyClient(DesktopPlatform.context, accountId),
            ),
            store = ResearchThemes.organizeStore,
            accountId = accountId,
            words = Words,
        )
    }

    object Words : ThemeMendeleyOrganize.Words {
        /**
         * Count comes before name here, matching the argument order these strings are formatted
         * with.
         */
        override fun tagged(count: Int, name: String) = Strings.get("theme.mendeley.organize.done.tagged", count, name)
        override fun filed(count: Int, name: String) = Strings.get("theme.mendeley.organize.done.filed", count, name)
        override val personalLibrary: String get() = Strings.get("library.personal")
        override fun group(name: String) = Strings.get("theme.mendeley.organize.library.group", name)
        override val untitledGroup: String get() = Strings.get("theme.mendeley.organize.untitledGroup")
        /**
         * Every refusal maps to its own string key, and each is given the place and the paper
         * count in that order.
         */
        override fun refused(refusal: ThemeMendeleyOrganize.Refusal, place: String, count: Int) =
            Strings.get(
                when (refusal) {
                    ThemeMendeleyOrganize.Refusal.FORBIDDEN -> "theme.mendeley.organize.refused.forbidden"
                    ThemeMendeleyOrganize.Refusal.MISSING -> "theme.mendeley.organize.refused.missing"
                    ThemeMendeleyOrganize.Refusal.FAILED -> "theme.mendeley.organize.refused.failed"
                },
                place,
                count,
            )

        override val stopped: String get() = Strings.get("theme.mendeley.organize.stopped")
    }
}
