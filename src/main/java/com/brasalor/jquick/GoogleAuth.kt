package com.brasalor.jquick

import android.app.Activity
import android.util.Base64
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sign in with Google via the Credential Manager API. Returns a Google-issued ID token along
 * with the account's email and display name.
 */
object GoogleAuth {

    /** Web OAuth client ID, passed as serverClientId so it becomes the ID token's audience. */
    const val WEB_CLIENT_ID =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    data class Identity(val idToken: String, val email: String, val name: String)

    sealed class Outcome {
        data class Ok(val identity: Identity) : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    /** Launch the Google sign-in UI. Suspends until the user picks an account (or cancels). */
    suspend fun signIn(activity: Activity): Outcome {
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false) // show the account picker, not only saved ones
            .setServerClientId(WEB_CLIENT_ID)     // the ID token's audience = our Web client
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // A user's cancel and other getCredential failures arrive as exceptions and become Failed.
        // Only the calling coroutine's own cancellation propagates to the caller.
        return try {
            val credential = CredentialManager.create(activity).getCredential(activity, request)
            val cred = credential.credential
            // Any credential other than a Google ID token is reported as Failed.
            if (cred is CustomCredential &&
                cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val google = GoogleIdTokenCredential.createFrom(cred.data)
                // The ID token is a JWT; the email is in its payload. It is read without
                // verification. Falls back to the credential id.
                val email = emailFromIdToken(google.idToken) ?: google.id
                // The name is an empty string when the account has no display name.
                Outcome.Ok(Identity(google.idToken, email, google.displayName ?: ""))
            } else {
                Outcome.Failed("That was not a Google sign-in result.")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Outcome.Failed(e.message ?: "Google sign-in did not complete.")
        }
    }

    private fun emailFromIdToken(idToken: String): String? {
        val parts = idToken.split(".")
        // At least a header and a payload segment are needed to read anything.
        if (parts.size < 2) return null
        return try {
            // JWT segments are base64url without padding, hence these flags.
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // A missing or blank email claim gives null, so the caller falls back to the
            // credential id.
            JSONObject(String(payload, Charsets.UTF_8)).optString("email", "").ifBlank { null }
        } catch (e: Exception) {
            null
        }
    }
}
