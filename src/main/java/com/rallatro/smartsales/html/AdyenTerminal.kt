package com.rallatro.smartsales.html

/**
 * Interface définissant le contrat d'un terminal de paiement.
 */
interface AdyenTerminal {
    
    /**
     * Traite une requête d'action.
     * 
     * @param actionRequestData Les données de la requête d'action
     */
    suspend fun processRequest(actionRequestData: ActionRequestData)

    /**
     * Enregistre un log de la transaction.
     * 
     * @param actionRequestData Les données de la requête d'action
     * @param isSuccess Indique si le log concerne une réussite
     * @param cashierReceipt Le reçu caissier à inclure dans le log (optionnel)
     * @param customerReceipt Le reçu client à inclure dans le log (optionnel)
     */
    fun saveLog(
        actionRequestData: ActionRequestData,
        isSuccess: Boolean,
        cashierReceipt: String? = null,
        customerReceipt: String? = null
    )

    /**
     * Ajoute un message aux logs du terminal.
     * 
     * @param msg Le message à logger
     */
    fun logMessage(msg: String)

    /**
     * Ajoute une erreur aux logs du terminal.
     * 
     * @param msg Le message d'erreur à logger
     */
    fun logError(msg: String)
}
