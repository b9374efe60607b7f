package com.teltafen.app.discovery

/** A camera found on the LAN (or typed in by hand: only its address is then known). */
data class Found(
    val ip: String,
    val brand: String? = null,
    val model: String? = null,
    val onvifPort: Int? = null,
    /** RTSP is closed on a camera that only speaks its proprietary protocol: it must be unlocked. */
    val needsRtspEnable: Boolean = false,
    /** A proprietary port (CamDB.proprietaryPorts) is open. */
    val proprietary: Boolean = false,
)
