// The R.id values that the code reads through ViewIds.
package app

import com.galrelix.pprecharge.olive.R

object ViewIds {
    val afterBalance = R.id.afterBalance
    val amount = R.id.amount
    val amountInput = R.id.amountInput
    val balance = R.id.balance
    val cardBackground = R.id.cardBackground
    val cardIcon = R.id.cardIcon
    val cardTitle = R.id.cardTitle
    val cost = R.id.cost
    val createUserButton = R.id.createUserButton
    val createdAt = R.id.createdAt
    val date = R.id.date
    val deposit = R.id.deposit
    val descInput = R.id.descInput
    val description = R.id.description
    val description1 = R.id.description1
    val description2 = R.id.description2
    val disputeButton = R.id.disputeButton
    val electricityOption = R.id.electricityOption
    val email = R.id.email
    val loginButtonId = R.id.loginButtonId
    val mobile = R.id.mobile
    val name = R.id.name
    val name2 = R.id.name2
    val numberInput = R.id.numberInput
    val numberInputLayout = R.id.numberInputLayout
    val offerList = R.id.offerList
    val openBtn = R.id.openBtn
    val operatorSpinner = R.id.operatorSpinner
    val parentName = R.id.parentName
    val password = R.id.password
    val passwordId = R.id.passwordId
    val previousBalance = R.id.previousBalance
    val progressBar = R.id.progressBar
    val rechargeDescription = R.id.rechargeDescription
    val refreshNote = R.id.refreshNote
    val status = R.id.status
    val submitButton = R.id.submitButton
    val txn = R.id.txn
    val typeGroup = R.id.typeGroup
    val typeLabel = R.id.typeLabel
    val userAfter = R.id.userAfter
    val userName = R.id.userName
    val userPrev = R.id.userPrev
    val userStatusButton = R.id.userStatusButton
    val userStatusProgressBar = R.id.userStatusProgressBar
    val username = R.id.username
    val usernameId = R.id.usernameId
    val validity = R.id.validity
}
