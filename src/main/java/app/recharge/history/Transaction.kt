/*
 * Carries one recharge history record as fourteen strings and lets Android pass it in a Parcel.
 * Fields are read back by position, so writeToParcel and TransactionCreator must keep the same
 * order, and adding or moving a field means changing both. Every field must be non-null when read,
 * because createFromParcel asserts each string.
 */
package app.recharge.history

import android.os.Parcel
import android.os.Parcelable

class Transaction(val number: String,
                  val txn: String,
                  val amount: String,
                  val userPrev: String,
                  val userAfter: String,
                  private val brandPrev: String,
                  private val brandAfter: String,
                  val optrTxn: String,
                  val status: String,
                  val date: String,
                  val operator: String,
                  val service: String,
                  val cost: String,
                  private val bCost: String) : Parcelable {
    override fun describeContents(): Int {
        // Returns 0 because no file descriptors are written.
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(number)
        out.writeString(txn)
        out.writeString(amount)
        out.writeString(userPrev)
        out.writeString(userAfter)
        out.writeString(brandPrev)
        out.writeString(brandAfter)
        out.writeString(optrTxn)
        out.writeString(status)
        out.writeString(date)
        out.writeString(operator)
        out.writeString(service)
        out.writeString(cost)
        out.writeString(bCost)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Transaction> = TransactionCreator()
    }

    private class TransactionCreator : Parcelable.Creator<Transaction> {
        override fun createFromParcel(parcel: Parcel): Transaction {
            // Reads the strings in constructor order. Each !! throws NullPointerException if that
            // string was written as null.
            return Transaction(parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Transaction?> {
            // Slots start as null and are filled by the caller.
            return arrayOfNulls(size)
        }
    }
}
