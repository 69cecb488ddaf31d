/*
 * Activity opened by an app link. It appends the link's encoded query to the configured broker ACS
 * address, fetches that address through HttpClientTask and forwards the data of any returned
 * intent to AppAuth's response handling activity. When the link has no query, it reports an error
 * through the error helper.
 */
package com.mivimex.sdk.api.authentication

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivimex.sdk.api.exceptions.ResourceNotFoundException
import com.mivimex.sdk.internal.authentication.login.HttpClientTask
import com.mivimex.sdk.internal.authentication.login.LoginServiceParameters
import net.openid.appauth.AuthorizationManagementActivity

class AppResponseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent.data
        if (data?.encodedQuery != null) {
            // The query is kept encoded so it passes on unchanged. This line needs login to have
            // set the configuration first.
            val acs =
                LoginServiceParameters.connectisSDKConfiguration.brokerAppAcs + "?" + data.encodedQuery
            // The result arrives on the main thread. A null result starts no activity; either way
            // this activity then closes.
            HttpClientTask { intent ->
                if (intent != null) {
                    startActivity(
                        AuthorizationManagementActivity.createResponseHandlingIntent(
                            this,
                            intent.data
                        )
                    )
                }
                finish()
            }.execute(acs)
        } else {
            // If no error delegate is registered, this call throws, so finish below is not
            // reached.
            ErrorResponseDelegate.handleOrThrowError(ResourceNotFoundException("Query parameters are not present"))
            finish()
        }
    }
}
