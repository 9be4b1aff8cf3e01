package com.bradania.mendeley.translation

import com.bradania.mendeley.pdf.PdfContentHash
import java.io.File

object TranslationCacheKey {
    /** 카탈로그 해시가 있으면 그것을, 없으면 PDF 내용의 SHA-1 을 쓴다. 둘 다 없으면 빈 문자열. */
    suspend fun contentSha1(pdf: File?, catalog: suspend () -> String?): String {
        // A blank catalog hash counts as missing, the same as null.
        val hash = catalog().orEmpty()
        if (hash.isNotEmpty()) return hash
        // An empty result means no usable key, so callers must not cache on it.
        if (pdf == null) return ""
        return PdfContentHash.sha1(pdf).orEmpty()
    }
}
