package com.ralrevex.vaskvpn

/**
 * Data class, so two Locations with equal fields and equal modes compare equal. modes maps a mode
 * id ("regular", "residential") to its Mode.
 */
data class Location(
    val id: String,
    val nameEn: String,
    val nameRu: String,
    val flag: String,
    val modes: Map<String, Mode>
)
