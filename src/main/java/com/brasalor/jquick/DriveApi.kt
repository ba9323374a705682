package com.brasalor.jquick

import org.json.JSONObject

/**
 * Blocking client for the relay's Google Sheet (Drive) link, on AuthApi's HTTP core.
 *
 * ⚠ Call every method OFF the main thread.
 */
object DriveApi {

    data class Status(val connected: Boolean, val state: String, val email: String, val spreadsheetUrl: String)

    sealed class StatusResult {
        data class Ok(val status: Status) : StatusResult()
        object SignedOut : StatusResult()
        object Failed : StatusResult()
    }

    sealed class Connect {
        object Ok : Connect()
        /** The relay's Drive link is not set up yet (HTTP 503). */
        object NotReady : Connect()
        object Needs2FA : Connect()
        object SignedOut : Connect()
        /** The relay's error code, for example "no_refresh_token". */
        data class Rejected(val code: String) : Connect()
        object Failed : Connect()
    }

    @JvmStatic
    fun status(base: String, token: String): StatusResult {
        val res = AuthApi.http("GET", "$base/api/drive/status", bearer = token) ?: return StatusResult.Failed
        return when (res.first) {
            200 -> {
                val o = AuthApi.parseObject(res.second) ?: return StatusResult.Failed
                StatusResult.Ok(Status(o.optBoolean("connected", false), o.optString("state", ""),
                    o.optString("email", ""), o.optString("spreadsheet_url", "")))
            }
            401 -> StatusResult.SignedOut
            else -> StatusResult.Failed
        }
    }

    @JvmStatic
    fun connect(base: String, token: String, serverAuthCode: String): Connect {
        val body = JSONObject().put("server_auth_code", serverAuthCode).toString()
        val res = AuthApi.http("POST", "$base/api/drive/connect", bearer = token, body = body) ?: return Connect.Failed
        return when (res.first) {
            200 -> Connect.Ok
            401 -> Connect.SignedOut
            403 -> Connect.Needs2FA
            503 -> Connect.NotReady
            // Any other refusal carries the relay's error code; without one it is a failure.
            else -> AuthApi.parseObject(res.second)?.optString("error", "")?.takeIf { it.isNotBlank() }
                ?.let { Connect.Rejected(it) } ?: Connect.Failed
        }
    }

    /** True when the relay dropped the link. */
    @JvmStatic
    fun disconnect(base: String, token: String): Boolean =
        AuthApi.http("POST", "$base/api/drive/disconnect", bearer = token, body = "")?.first == 200
}
