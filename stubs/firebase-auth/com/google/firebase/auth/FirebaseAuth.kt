// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): one phone user signed in in-process, nothing persisted.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    /** Called by the stand-in sign-in screen once it has accepted a number. */
    fun signInWithPhoneNumber(phoneNumber: String) {
        currentUser = FirebaseUser(UUID.nameUUIDFromBytes(phoneNumber.toByteArray()).toString().replace("-", ""), phoneNumber)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(val uid: String, val phoneNumber: String?) {
    val providerData: List<UserInfo> = listOf(UserInfo(uid))

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val raw = "$uid:$phoneNumber:${System.currentTimeMillis()}"
        // The token is unsigned Base64 of the uid, the number and the time, while Firebase returns
        // a signed JWT that a server can verify.
        return Tasks.forResult(GetTokenResult(Base64.getUrlEncoder().withoutPadding().encodeToString(raw.toByteArray())))
    }

    override fun toString() = "FirebaseUser(uid=$uid, phoneNumber=$phoneNumber)"
}

data class UserInfo(val uid: String)

class GetTokenResult(val token: String?)
