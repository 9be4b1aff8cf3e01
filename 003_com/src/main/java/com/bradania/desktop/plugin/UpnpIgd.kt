/*
 * addPortMapping runs three stages in order: discover collects gateway description URLs by SSDP
 * multicast, controlUrl fetches each description for a WAN connection service, and soap posts
 * AddPortMapping to it, all through the shared http helper. The first gateway offering a service
 * decides the outcome: status 200 gives Mapped, any other status gives Refused, and no usable
 * gateway gives NotFound. Any exception along the way, such as a timeout or a rejected
 * description, becomes Failed carrying its message. Nothing is cached, so every call repeats
 * discovery.
 */
package com.bradania.desktop.plugin

import java.io.ByteArrayInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Asks a UPnP Internet Gateway Device to forward a TCP port: SSDP discovery, the device
 * description, then the WAN connection service's AddPortMapping (and GetExternalIPAddress).
 */
object UpnpIgd {

    /**
     * Outcomes of one mapping attempt; externalAddress in Mapped is null when the gateway would
     * not report it.
     */
    sealed interface Result {
        data class Mapped(val externalPort: Int, val externalAddress: String?) : Result
        data class Refused(val code: Int, val description: String?) : Result
        data object NotFound : Result
        data class Failed(val reason: String) : Result
    }

    /**
     * The standard SSDP multicast group and port.
     */
    private const val SSDP_ADDRESS = "239.255.255.250"
    private const val SSDP_PORT = 1900
    /**
     * Matches the MX: 2 in the search, which lets devices delay their replies up to two seconds.
     */
    private const val WAIT_MILLIS = 2_000
    private const val HTTP_TIMEOUT_MILLIS = 4_000
    /**
     * Listed in order of preference: controlUrl tries each type across the whole description
     * before moving to the next, so WANIPConnection:2 wins over :1 wherever it appears.
     */
    private val SERVICES = listOf(
        "urn:schemas-upnp-org:service:WANIPConnection:2",
        "urn:schemas-upnp-org:service:WANIPConnection:1",
        "urn:schemas-upnp-org:service:WANPPPConnection:1",
    )

    /** Maps external [port] to [internalHost]:[port] over TCP. Blocking. */
    fun addPortMapping(port: Int, internalHost: String): Result = runCatching {
        val locations = discover()
        // Gateways are tried in the order they answered; a description without a wanted service
        // moves on to the next.
        for (location in locations) {
            val (service, control) = controlUrl(location) ?: continue
            // A LinkedHashMap keeps insertion order, which soap writes into the body unchanged;
            // the internal and external ports are the same.
            val args = linkedMapOf(
                "NewRemoteHost" to "",
                "NewExternalPort" to port.toString(),
                "NewProtocol" to "TCP",
                "NewInternalPort" to port.toString(),
                "NewInternalClient" to internalHost,
                "NewEnabled" to "1",
                "NewPortMappingDescription" to "Bradania",
                "NewLeaseDuration" to "0",
            )
            val (status, body) = soap(control, service, "AddPortMapping", args)
            if (status != 200) {
                // Gateways report SOAP faults with an errorCode element; when it is missing, the
                // HTTP status stands in, so a 500 with errorCode 718 becomes Refused(718, ...).
                val code = tag(body, "errorCode")?.toIntOrNull() ?: status
                // The first refusal ends the call; later gateways are not tried.
                return@runCatching Result.Refused(code, tag(body, "errorDescription"))
            }
            // The address is optional: a failed request or a blank reply gives null without
            // changing the Mapped outcome.
            val external = runCatching {
                tag(soap(control, service, "GetExternalIPAddress", emptyMap()).second, "NewExternalIPAddress")
            }.getOrNull()?.takeIf { it.isNotBlank() }
            return@runCatching Result.Mapped(port, external)
        }
        Result.NotFound
    }.getOrElse { Result.Failed(it.message ?: it::class.simpleName ?: "failed") }

    /** The LOCATION headers of the gateways that answer an M-SEARCH. */
    private fun discover(): List<String> {
        // Gateways often answer more than once; the set drops repeated locations and keeps the
        // order in which they first arrived.
        val found = LinkedHashSet<String>()
        DatagramSocket().use { socket ->
            socket.soTimeout = WAIT_MILLIS
            val search = "M-SEARCH * HTTP/1.1\r\nHOST: $SSDP_ADDRESS:$SSDP_PORT\r\nMAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n"
            val bytes = search.toByteArray(Charsets.US_ASCII)
            socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT))
            // Replies longer than 2048 bytes are cut off, which loses a LOCATION header that comes
            // after that point.
            val buffer = ByteArray(2048)
            // The deadline caps the total listening time, while soTimeout ends a single receive
            // once replies stop.
            val deadline = System.currentTimeMillis() + WAIT_MILLIS
            while (System.currentTimeMillis() < deadline) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    break
                }
                // Header names are matched ignoring case, and only the first colon is split on, so
                // the colons inside the URL survive.
                String(packet.data, 0, packet.length, Charsets.US_ASCII).lines()
                    .firstOrNull { it.startsWith("location:", ignoreCase = true) }
                    ?.substringAfter(':')?.trim()
                    ?.let(found::add)
            }
        }
        return found.toList()
    }

    /** The WAN connection service type and its absolute control URL in the description at [location]. */
    private fun controlUrl(location: String): Pair<String, String>? {
        val (status, body) = http(location, "GET", null, emptyMap())
        // Descriptions that cannot be fetched are skipped rather than failing the whole call.
        if (status != 200) return null
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            // A description containing a DOCTYPE makes parse throw, which aborts the loop and
            // surfaces as Failed.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        val doc = factory.newDocumentBuilder().parse(ByteArrayInputStream(body.toByteArray()))
        val services = doc.getElementsByTagName("service")
        // Relative control URLs resolve against URLBase when present, otherwise against the
        // description's own URL, so "/ctl" keeps the gateway's scheme, host and port.
        val base = doc.getElementsByTagName("URLBase").item(0)?.textContent?.trim()?.takeIf { it.isNotEmpty() } ?: location
        for (wanted in SERVICES) {
            for (i in 0 until services.length) {
                // getElementsByTagName searches all descendants, so services of nested devices are
                // found too, in document order.
                val service = services.item(i) as? Element ?: continue
                val type = service.getElementsByTagName("serviceType").item(0)?.textContent?.trim()
                if (type != wanted) continue
                val control = service.getElementsByTagName("controlURL").item(0)?.textContent?.trim() ?: continue
                return type to URI(base).resolve(control).toString()
            }
        }
        return null
    }

    private fun soap(url: String, service: String, action: String, args: Map<String, String>): Pair<Int, String> {
        val body = buildString {
            append("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
            append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
            append("<u:$action xmlns:u=\"$service\">")
            // Values are escaped; argument names are written as given.
            for ((k, v) in args) append("<$k>").append(escape(v)).append("</$k>")
            append("</u:$action></s:Body></s:Envelope>")
        }
        // The SOAPAction header carries the quoted service#action pair the gateway dispatches on.
        return http(
            url, "POST", body,
            mapOf("Content-Type" to "text/xml; charset=\"utf-8\"", "SOAPAction" to "\"$service#$action\""),
        )
    }

    private fun http(url: String, method: String, body: String?, headers: Map<String, String>): Pair<Int, String> {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = HTTP_TIMEOUT_MILLIS
            connection.readTimeout = HTTP_TIMEOUT_MILLIS
            headers.forEach(connection::setRequestProperty)
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode sends the request.
            val status = connection.responseCode
            // For statuses of 400 and above HttpURLConnection's inputStream throws, so the error
            // stream is read instead; a missing one gives an empty body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            return status to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Matches an element with or without a namespace prefix and takes the first one, provided its
     * text holds no nested tags.
     */
    private fun tag(xml: String, name: String): String? =
        Regex("<(?:\\w+:)?$name>([^<]*)</(?:\\w+:)?$name>").find(xml)?.groupValues?.get(1)?.trim()

    /**
     * & is replaced first so the entities added next are not escaped again: "a<b" becomes
     * "a&lt;b", not "a&amp;lt;b".
     */
    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
