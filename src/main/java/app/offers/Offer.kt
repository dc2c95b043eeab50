/*
 * Holds one offer's descriptions, amount and validity; type isn't stored.
 */
package app.offers

class Offer(
    val description1: String,
    val description2: String,
    val amount: Int,
    val validity: String,
    type: Int
)
