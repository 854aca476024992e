package com.rallatro.smartsales.settings

/**
 * Configuration pour la connexion de la Borne de paiement
 */
data class TpeConfig(
    val host: String="localhost",
    val port: Int?,
    val tid: String="",
    val lid: String=""
)
