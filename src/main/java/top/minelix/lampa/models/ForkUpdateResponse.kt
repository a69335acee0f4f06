package top.minelix.lampa.models

/** The update server's answer (JSON). */
data class ForkUpdateResponse(
    val update: Boolean? = null,
    val url: String? = null,
    val version: String? = null,
    val versionCode: Int? = null,
    val minVersionCode: Int? = null,
    val file: String? = null,
    val body: String? = null,
)
