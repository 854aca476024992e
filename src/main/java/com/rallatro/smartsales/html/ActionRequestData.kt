package com.rallatro.smartsales.html

/**
 * Classe représentant les données d'une requête d'action.
 */
data class ActionRequestData(
    val action: String,
    val referencePaiement: String,
    val priceCents: Int,
    val priceFloat: Float,
    val currency: String,
    val modeReg: Int,
    val idReglement: String?,
)
