package com.rallatro.smartsales.html

/**
 * Résultat de l'interaction avec le service ConcertV3 pour une transaction terminal.
 */
sealed class ConcertV3Result(open val logs: String) {
    /**
     * Réponse positive du terminal.
     * 
     * @property responseData Map contenant les paires clé-valeur renvoyées par le terminal.
     * @property requesterTransRefNum Identifiant de référence de la transaction.
     */
    data class Success(
        val responseData: Map<String, String>,
        override val logs: String,
        val requesterTransRefNum: String
    ) : ConcertV3Result(logs)

    /**
     * Échec lors de l'interaction avec le service ConcertV3.
     *
     * @property message Message d'erreur détaillé.
     */
    data class Error(override val logs: String, val message: String) : ConcertV3Result(logs)
}
