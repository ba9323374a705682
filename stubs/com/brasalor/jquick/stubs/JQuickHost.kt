/*
 * The Robolectric host setup that the tests and the start share: the app pointed at the relay
 * stand-in, Google accounts on the device, and Google's account service played by
 * GoogleAccountsStandIn (the framework credential service switched off so androidx finds it).
 */
package com.brasalor.jquick.stubs

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.brasalor.jquick.AppSettings
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

object JQuickHost {
    fun install(app: Application, relayBase: String, googleAccounts: List<String>) {
        AppSettings(app).serverBase = relayBase
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = GoogleAccountsStandIn::class.java.name
            metaData = Bundle().apply {
                putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleAccountsStandIn::class.java.name)
            }
        })
        val accounts = shadowOf(AccountManager.get(app))
        googleAccounts.forEach { accounts.addAccount(Account(it, "com.google")) }
    }
}
