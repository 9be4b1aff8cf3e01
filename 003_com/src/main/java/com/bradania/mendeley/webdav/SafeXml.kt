/*
 * Parses XML response bodies into DOM documents with DOCTYPE declarations refused and entity
 * expansion turned off. It also gives two helpers for walking the result: one lists the direct
 * child elements and one gathers an element's leading text.
 */
package com.bradania.mendeley.webdav

import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/**
 * XML from a server, read without DOCTYPEs or external entities, so no entity expansion or
 * outside fetch can occur.
 */
internal object SafeXml {

    /** The parsed [body], or null when it is not well-formed XML (or carries a DOCTYPE). */
    fun parse(body: String, namespaceAware: Boolean): Document? = runCatching {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = namespaceAware
            // With this feature set, any DOCTYPE makes parsing throw; runCatching turns that, and
            // any factory setup failure, into null.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
        val builder = factory.newDocumentBuilder()
        // Errors surface as exceptions only, not on the console.
        builder.setErrorHandler(null)
        // The body is read as characters, so the byte decoding has already happened before the
        // parser sees it.
        builder.parse(InputSource(StringReader(body)))
    }.getOrNull()

    /** The element children of [parent], in document order. */
    fun elements(parent: Element): List<Element> {
        val out = ArrayList<Element>()
        var child = parent.firstChild
        while (child != null) {
            // Text, comment and other non-element children are skipped.
            if (child is Element) out.add(child)
            child = child.nextSibling
        }
        return out
    }

    /** The text and CDATA of [element] up to its first child element. */
    fun leadingText(element: Element): String = buildString {
        var child = element.firstChild
        // Comments and processing instructions are passed over without ending the scan; only an
        // element stops it.
        while (child != null && child.nodeType != Node.ELEMENT_NODE) {
            if (child.nodeType == Node.TEXT_NODE || child.nodeType == Node.CDATA_SECTION_NODE) append(child.nodeValue)
            child = child.nextSibling
        }
    }
}
