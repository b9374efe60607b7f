package com.teltafen.app.discovery

import java.util.Locale

/**
 * Base de données des familles de caméras : on cherche d'abord de quelle famille
 * est une caméra — par préfixe MAC, bannière réseau, en-tête ONVIF — puis on en
 * déduit les réglages nécessaires : chemins RTSP, port RTSP, identifiant et mots
 * de passe usine.
 */
object CamDB {

    /**
     * macPrefixes must be colon-separated, eight characters long, to match the normalised prefix
     * in byMac; case does not matter. Hints are compared against lower-cased text with a
     * case-sensitive contains, so they must be written in lowercase.
     */
    data class Brand(
        val name: String,
        /** Préfixes OUI des adresses MAC (3 premiers octets, "AA:BB:CC"). */
        val macPrefixes: List<String> = emptyList(),
        /** Fragments présents dans les noms/modèles ONVIF. */
        val onvifHints: List<String> = emptyList(),
        /** Fragments présents dans les bannières HTTP / titres de pages. */
        val httpHints: List<String> = emptyList(),
        val mainPaths: List<String>,
        val subPaths: List<String> = emptyList(),
        val defaultUser: String = "admin",
        val defaultPasswords: List<String> = listOf("", "admin", "12345"),
        val rtspPort: Int = 554,
        val note: String = "",
    )

    /**
     * List order is significant: both lookups return the first brand that matches. "A4:14:37" is
     * listed under V380 and iCSee, and "48:EA:63" under Ezviz and Uniview, so the earlier entry
     * always wins those prefixes. Text containing "dahua" resolves to Dahua before Imou.
     */
    val brands = listOf(
        Brand(
            name = "Hikvision",
            macPrefixes = listOf("44:19:B6", "BC:AD:28", "C0:56:E3", "4C:BD:8F"),
            onvifHints = listOf("hikvision"),
            httpHints = listOf("hikvision", "web components", "doc/page/login"),
            mainPaths = listOf("/Streaming/Channels/101", "/h264/ch1/main/av_stream", "/Streaming/Channels/1"),
            subPaths = listOf("/Streaming/Channels/102", "/h264/ch1/sub/av_stream"),
            defaultPasswords = listOf("", "12345", "admin12345"),
            note = "Souvent 12345 d'usine (à changer vite).",
        ),
        // Dahua / Amcrest : chemins "cam/realmonitor"
        Brand(
            name = "Dahua",
            macPrefixes = listOf("3C:EF:8C", "90:02:A9", "E0:50:8B", "14:A7:8B"),
            onvifHints = listOf("dahua", "amcrest"),
            httpHints = listOf("dahua", "web service"),
            mainPaths = listOf("/cam/realmonitor?channel=1&subtype=0", "/cam/realmonitor?channel=1&subtype=00"),
            subPaths = listOf("/cam/realmonitor?channel=1&subtype=1"),
            defaultPasswords = listOf("", "admin"),
            note = "Amcrest utilise les mêmes chemins.",
        ),
        // TP-Link Tapo : RTSP local, authentification = compte "cam" créé dans l'appli
        Brand(
            name = "TP-Link Tapo",
            macPrefixes = listOf("B0:4E:26", "30:DE:4B", "5C:A6:E6"),
            onvifHints = listOf("tapo", "tp-link"),
            httpHints = listOf("tapo"),
            mainPaths = listOf("/stream1"),
            subPaths = listOf("/stream2"),
            defaultUser = "admin",
            defaultPasswords = listOf(""),
            note = "Il faut créer un « compte caméra » dans l'appli Tapo ; le RTSP utilise cet identifiant.",
        ),
        Brand(
            name = "Imou / Dahua conso",
            macPrefixes = listOf("38:AF:29", "9C:8E:CD"),
            onvifHints = listOf("imou"),
            httpHints = listOf("imou"),
            mainPaths = listOf("/cam/realmonitor?channel=1&subtype=0"),
            subPaths = listOf("/cam/realmonitor?channel=1&subtype=1"),
            defaultPasswords = listOf("", "admin"),
        ),
        Brand(
            name = "Ezviz",
            macPrefixes = listOf("48:EA:63", "D4:41:65"),
            onvifHints = listOf("ezviz"),
            httpHints = listOf("ezviz"),
            mainPaths = listOf("/h264/ch1/main/av_stream", "/Streaming/Channels/101"),
            subPaths = listOf("/h264/ch1/sub/av_stream"),
            defaultUser = "admin",
            defaultPasswords = listOf(""),
            note = "Le mot de passe RTSP est le code de vérification imprimé sous la caméra.",
        ),
        Brand(
            name = "Reolink",
            macPrefixes = listOf("EC:71:DB", "A0:BD:1D"),
            onvifHints = listOf("reolink"),
            httpHints = listOf("reolink"),
            mainPaths = listOf("/h264Preview_01_main", "/Preview_01_main"),
            subPaths = listOf("/h264Preview_01_sub"),
            defaultPasswords = listOf("", "admin"),
        ),
        // V380 : ports propriétaires 8800/9800. ONVIF/RTSP doivent être ACTIVÉS
        // dans l'appli V380 (ou via la carte SD).
        Brand(
            name = "V380 / V380 Pro (Macrovideo)",
            macPrefixes = listOf("00:12:16", "00:2A:2A", "A4:14:37"),
            onvifHints = listOf("v380", "macrovideo", "xiongmai", "netsurveillance"),
            httpHints = listOf("v380", "macrovideo"),
            mainPaths = listOf("/live/ch00_0", "/Onvif/live/1/1", "/onvif1", "/11",
                "/live/ch0", "/h264_stream", "/ch0_0.h264"),
            subPaths = listOf("/live/ch00_1", "/Onvif/live/1/2"),
            defaultPasswords = listOf("", "admin", "123456"),
            note = "V380 Pro : RTSP/ONVIF désactivés d'usine, à activer dans l'appli V380 " +
                   "(Réglages avancés > ONVIF) ou par carte SD (ceshi.ini). " +
                   "Ports propriétaires 8800/9800.",
        ),
        // Famille « iCSee » / XMeye
        Brand(
            name = "iCSee / générique",
            macPrefixes = listOf("A4:14:37"),
            onvifHints = listOf("icsee", "xmeye"),
            httpHints = listOf("icsee", "xmeye"),
            mainPaths = listOf("/live/ch0", "/cam/realmonitor?channel=1&subtype=0", "/stream0"),
            subPaths = listOf("/live/ch1"),
            defaultPasswords = listOf("", "admin", "tluafed"),
        ),
        Brand(
            name = "Foscam",
            macPrefixes = listOf("00:62:6E", "E8:AB:FA"),
            onvifHints = listOf("foscam"),
            httpHints = listOf("foscam"),
            mainPaths = listOf("/videoMain", "/videoSub"),
            subPaths = listOf("/videoSub"),
            defaultPasswords = listOf("", "admin"),
        ),
        Brand(
            name = "Uniview",
            macPrefixes = listOf("48:EA:63"),
            onvifHints = listOf("uniview", "unv"),
            httpHints = listOf("uniview"),
            mainPaths = listOf("/media/video1", "/unicast/c1/s0/live"),
            subPaths = listOf("/media/video2"),
            defaultPasswords = listOf("", "123456"),
        ),
        Brand(
            name = "Axis",
            macPrefixes = listOf("00:40:8C", "AC:CC:8E"),
            onvifHints = listOf("axis"),
            httpHints = listOf("axis"),
            mainPaths = listOf("/axis-media/media.amp"),
            subPaths = listOf("/axis-media/media.amp?resolution=640x480"),
            defaultUser = "root",
            defaultPasswords = listOf("", "pass"),
        ),
    )

    /** Chemins génériques à sonder quand aucune marque n'est reconnue. */
    val genericMain = listOf(
        "/", "/live", "/live/ch0", "/live/ch00_0", "/11", "/0/av0",
        "/cam/realmonitor?channel=1&subtype=0", "/h264/ch1/main/av_stream",
        "/Streaming/Channels/101", "/video1", "/media/video1", "/stream1", "/ch0_0.h264",
    )
    val genericSub = listOf(
        "/live/ch1", "/live/ch00_1", "/12", "/1/av0", "/stream2", "/video2",
    )

    /** Ports propriétaires connus. */
    val proprietaryPorts = listOf(8800, 9800, 8899, 34567)

    fun byMac(mac: String?): Brand? {
        // Upper-cases the address, turns dashes into colons and keeps the first eight characters,
        // e.g. "44-19-b6-12-34-56" becomes "44:19:B6". A null address returns null. An address
        // without separators gives eight hex digits and matches no prefix.
        val prefix = mac?.uppercase(Locale.ROOT)?.replace("-", ":")?.take(8) ?: return null
        return brands.firstOrNull { b -> b.macPrefixes.any { it.equals(prefix, true) } }
    }

    /**
     * Accepts any mix of ONVIF names, models, HTTP banners or page titles; null arguments are
     * dropped.
     */
    fun byText(vararg text: String?): Brand? {
        // Joining with a space keeps fragments from different sources from running together into
        // false matches.
        val haystack = text.filterNotNull().joinToString(" ").lowercase(Locale.ROOT)
        // Empty or all-null input returns null before any brand is scanned.
        if (haystack.isBlank()) return null
        // Besides its hints, each brand also matches on its own lower-cased name, e.g. "reolink".
        // Matching is by substring, so a short hint such as "unv" or "axis" also matches inside
        // longer words. Blank hints are skipped, since every string contains the empty string.
        return brands.firstOrNull { b ->
            (b.onvifHints + b.httpHints + b.name.lowercase(Locale.ROOT))
                .any { it.isNotBlank() && haystack.contains(it) }
        }
    }
}
