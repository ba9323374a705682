/*
 * STAND-IN for Google Play services' authorization (not Google's code): a Robolectric shadow of
 * Identity.getAuthorizationClient that hands out an AuthorizationClient which grants a request when
 * its account is one of the device's Google accounts (AccountManager, type com.google), answering
 * with a fresh server auth code; otherwise the task fails with an ApiException.
 */
package com.brasalor.jquick.stubs

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.zbc
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Identity::class)
class ShadowIdentity {
    companion object {
        @JvmStatic
        @Implementation
        fun getAuthorizationClient(activity: Activity): AuthorizationClient = GoogleAuthorizationStandIn(activity)
    }
}

class GoogleAuthorizationStandIn(private val context: Context) : AuthorizationClient {
    override fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val onDevice = AccountManager.get(context).getAccountsByType("com.google").map { it.name }
        val email = request.account?.name ?: onDevice.firstOrNull()
        if (email == null || email !in onDevice) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED, "$email is not on this device")))
        }
        return Tasks.forResult(result("4/" + UUID.randomUUID(), request.requestedScopes.map { it.scopeUri }))
    }

    /** A consent screen's result intent carries the code as "server_auth_code". */
    override fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult {
        val code = intent?.getStringExtra("server_auth_code") ?: throw ApiException(Status.RESULT_CANCELED)
        return result(code, emptyList())
    }

    override fun getApiKey(): ApiKey<zbc> = throw UnsupportedOperationException("no Google Play services here")

    private fun result(code: String, scopes: List<String>) = AuthorizationResult(code, "ya29." + UUID.randomUUID(), null, scopes, null, null)
}
