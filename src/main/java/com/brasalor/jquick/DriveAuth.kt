package com.brasalor.jquick

import android.accounts.Account
import android.app.Activity
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope

/** Google authorization for the shop's Sheet: Drive file access with a server auth code for the relay. */
object DriveAuth {
    private const val DRIVE_FILE = "https://www.googleapis.com/auth/drive.file"

    /** Drive file access for the Google account [email], offline, so a server auth code comes back. */
    @JvmStatic
    fun request(email: String): AuthorizationRequest {
        val builder = AuthorizationRequest.Builder()
            .setRequestedScopes(listOf(Scope(DRIVE_FILE)))
            .requestOfflineAccess(GoogleAuth.WEB_CLIENT_ID)
        if (email.isNotBlank()) builder.setAccount(Account(email, "com.google"))
        return builder.build()
    }

    @JvmStatic
    fun client(activity: Activity): AuthorizationClient = Identity.getAuthorizationClient(activity)
}
