/*
 * Builds and runs POST calls for BaseApi endpoints on a background AsyncTask. The ApiCaller
 * constructor prepares an OkHttp Request.Builder with the stored JWT and an app-version header,
 * and setRequest adds the JSON body. dispatch then hands that builder to an ApiWorker, whose work
 * overloads choose a loading indicator and start an ApiTask. The task waits, sends the request and
 * parses the body with Gson into the endpoint's response model. Back on the main thread it routes
 * the outcome to one Callback method, or starts a token-invalid intent instead, and then hides the
 * indicator.
 */
package com.lanrivio.memberapp.api

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import com.google.gson.Gson
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.components.BaseDialog
import com.lanrivio.memberapp.components.LoadingDialog
import com.lanrivio.memberapp.features.main.MainActivity
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class ApiCaller {

    companion object {
        const val HEADER_APP_VERSION = "AppVersion"
        const val HEADER_AUTHORIZATION = "Authorization"
    }

    private var key: InputStream? = null
    private var crt: InputStream? = null
    private val api: BaseApi
    private val builder: Request.Builder
    private var auth: String? = null
    private val TAG: String by lazy {
        javaClass.simpleName
    }


    /**
     * ApiTask calls at most one of these per request: isNetworkError on an IOException, isNull
     * when nothing was parsed, isSuccessful when the result code is the success code, and isFail
     * otherwise. None of them is called when the token is invalid.
     */
    interface Callback<T : BaseApi.ApiResponse> {
        fun isSuccessful(response: T)
        fun isFail(response: BaseApi.ApiResponse)
        fun isNull()
        fun isNetworkError()
    }

    /**
     * Holds a fully prepared builder so the request can be started later. Each work call creates a
     * new ApiTask.
     */
    class ApiWorker<T : BaseApi.ApiResponse>(
        private val api: BaseApi,
        private val builder: Request.Builder,
        private val callback: Callback<T>,
        private val crt: InputStream? = null,
        private val key: InputStream? = null
    ) {

        /*
        Shows the given dialog, if any, during loading.
         */
        fun work(
            loadingDialog: BaseDialog? = null,
            executeDelay: Long = 300,
            timeoutSec: Long = 10
        ) {
            // The defaults wait 300 ms before sending and allow 10 s each for connect, read and
            // write.
            ApiTask(api, callback, loadingDialog, crt, key, executeDelay = executeDelay, timeoutSec = timeoutSec)
                .execute(builder)
        }

        fun work(
            ctx: Context,
            executeDelay: Long = 300,
            timeoutSec: Long = 10
        ) {
            // Binds a new LoadingDialog to ctx, so this overload always shows a dialog while
            // loading.
            work(
                LoadingDialog().setContext(ctx), executeDelay, timeoutSec
            )
        }

        /*
        Pass mainActivity to display global loading dialog
        If mainActivity does not get value, it will display the default loading dialog.
         */
        fun work(
            ctx: Context,
            mainActivity: MainActivity?,
            executeDelay: Long = 300,
            timeoutSec: Long = 10
        ) {
            ApiTask(
                api, callback,
                if (mainActivity == null) LoadingDialog().setContext(ctx) else null,
                crt,
                key,
                mainActivity,
                executeDelay = executeDelay,
                timeoutSec = timeoutSec
            ).execute(builder)
        }
    }

    constructor(api: BaseApi) {
        this.api = api
        builder = Request.Builder()

        // Each caller starts with the logged-in JWT as a Bearer header, and setAuth can replace it
        // later.
        setAuth(MyApp.getInstance().loginManager.jwt)

        // addHeader appends rather than replaces, so removing first keeps a single AppVersion
        // header.
        builder.removeHeader(HEADER_APP_VERSION)
        builder.addHeader(HEADER_APP_VERSION, "1.1.27")

        // Only EMPTY endpoints get their URL and an empty POST body here. JSON endpoints get both
        // in setRequest, so setRequest must run before dispatch for them.
        when (api.contentType) {
            BaseApi.ContentType.EMPTY -> {
                builder.url(api.apiPath)
                    .post(RequestBody.create(null, ByteArray(0)))
            }
            else -> {
            }
        }
    }

    fun setAuth(auth: String): ApiCaller {
        this.auth = auth
        Log.d(TAG, "POST API AUTH set = ${auth.isNotEmpty()}")
        // Clearing first lets setAuth be called repeatedly without sending two Authorization
        // values. An empty auth leaves the request with none.
        builder.removeHeader(HEADER_AUTHORIZATION)

        auth.run {
            if (this.isNotEmpty()) {
                builder.addHeader(HEADER_AUTHORIZATION, "Bearer $this")
            }
        }
        return this
    }

    fun setRequest(request: BaseApi.ApiRequest): ApiCaller {
        when (api.contentType) {
            BaseApi.ContentType.JSON -> {
                // The body is the Gson JSON of the request subclass's fields. For example,
                // AddCard.Request yields the keys prime and cardIdentifier.
                request.toJson().let {
                    val body: RequestBody = RequestBody.create(
                        MediaType.parse("application/json;charset=utf-8"), it
                    )
                    Log.d(TAG, "POST API BODY = $it")
                    builder.url(api.apiPath)
                        .post(body)
                }
            }
            else -> {
            }
        }
        return this
    }

    fun <T : BaseApi.ApiResponse> dispatch(callback: Callback<T>): ApiWorker<T> {
        // The worker shares this builder rather than a built request, so changes made through this
        // ApiCaller before the task builds it still apply.
        return ApiWorker(api, builder, callback, crt, key)
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread.
     * isNetworkError carries the IOException outcome from the background step to the result step.
     */
    class ApiTask<T : BaseApi.ApiResponse>(
        private val api: BaseApi,
        private val callback: Callback<T>,
        private val loadingDialog: BaseDialog? = null,
        private val crt: InputStream? = null,
        private val key: InputStream? = null,
        private val mainActivity: MainActivity? = null,
        private val executeDelay: Long = 300,
        private val timeoutSec: Long = 10
    ) : AsyncTask<Request.Builder, Void, T>() {

        private var isNetworkError = false
        private val TAG: String by lazy {
            javaClass.simpleName
        }

        override fun onPreExecute() {
            mainActivity?.run {
                toggleGlobalLoadingDialog(true)
            } ?: run {
                loadingDialog?.show()
            }
        }

        override fun doInBackground(vararg p0: Request.Builder): T? {
            Thread.sleep(executeDelay)

            var response: BaseApi.ApiResponse? = null
            val request: Request = p0[0].build()
            // The Authorization header is stripped from the logged headers, so the token is not
            // written to the log.
            Log.d(
                TAG,
                "request api ${request.url()} \nheaders = ${
                    request.headers().newBuilder().removeAll(HEADER_AUTHORIZATION).build()
                } \nbody ${request.body()}"
            )
            try {
                // A new client is created for each call and applies timeoutSec separately to
                // connect, read and write.
                val client: OkHttpClient = OkHttpClient.Builder()
                    .connectTimeout(timeoutSec, TimeUnit.SECONDS)
                    .readTimeout(timeoutSec, TimeUnit.SECONDS)
                    .writeTimeout(timeoutSec, TimeUnit.SECONDS)
                    .build()
                val httpResponse: Response = client.newCall(request).execute()
                if (httpResponse.isSuccessful) {
                    Log.d(TAG, "POST RESPONSE SUCCESS = $httpResponse")
                    val str = httpResponse.body()?.string()
                    Log.d(TAG, "POST RESPONSE Body string  = $str")
                    // Parses into the endpoint's responseModel class. Any non-IO exception in this
                    // block leaves response null, so the callback gets isNull.
                    response = Gson().fromJson(str, api.responseModel.java)
                    response.rawBodyString = str
                } else {
                    Log.e(TAG, "POST RESPONSE NO SUCCESS = $httpResponse")
                    // Non-2xx replies are closed unread and leave response null, so they reach
                    // isNull rather than isFail.
                    httpResponse.body()?.close()
                }
            } catch (e: IOException) {
                Log.e(TAG, "POST IOException = " + e.message)
                // onPostExecute checks this flag first, so a network error takes precedence over
                // the null response.
                isNetworkError = true
            } catch (e: Exception) {
                Log.e(TAG, "POST OTHER Exception = " + e.message)
            }

            return response as T?
        }

        override fun onPostExecute(response: T?) {
            Log.d(TAG, "onPostExecute: ${api.apiPath}")
            Log.d(TAG, "onPostExecute: $response")

            if (isNetworkError)
                callback.isNetworkError()
            else if (response == null)
                callback.isNull()
            else {
                // An invalid token starts an intent action within this app's package and calls no
                // callback method. The loading indicator is still hidden below.
                if (response.isTokenInvalid()) {

                    MyApp.getInstance()
                        .startActivity(Intent().apply {
                            this.setPackage(MyApp.getInstance().packageName)
                            action = "quburger.member.token.invalid"
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                } else if (response.isSuccessful())
                    callback.isSuccessful(response)
                else
                    callback.isFail(response)
            }

            mainActivity?.run {
                toggleGlobalLoadingDialog(false)
            } ?: run {
                loadingDialog?.dismissAllowingStateLoss()
            }
        }

    }
}
