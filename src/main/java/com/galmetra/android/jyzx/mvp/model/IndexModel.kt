/*
 * Holds one Retrofit service and exposes its two calls. The latest-version lookup is sent as query
 * parameters, and the login access log is sent as a form carrying the build's app id and corp
 * code. Both pass through onMainThread, so callers need not pick threads or handle onError.
 */
package com.galmetra.android.jyzx.mvp.model

import com.galmetra.biz.index.mvp.model.bean.AppVersionBean
import com.galmetra.lib.base.BuildConfig
import com.galmetra.lib.base.api.UrlConstant
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app's API at UrlConstant.BASE_URL. Requests run on an IO thread and answer on the main
 * thread; a failed request, or no published version, completes with nothing.
 */
class IndexModel {

    interface IndexService {
        @GET("app/version/latest")
        fun getLatestAppVersion(
            @Query("appId") appId: String,
            @Query("platform") platform: String,
            @Query("versionName") versionName: String
        ): Observable<AppVersionBean>

        @FormUrlEncoded
        @POST("app/access-log")
        fun saveLoginAccessLog(
            @Field("appId") appId: String,
            @Field("corpCode") corpCode: String,
            @Field("platform") platform: String
        ): Observable<ResponseBody>
    }

    /**
     * Built once, on first use, so BASE_URL must already hold the chosen environment by then;
     * later changes are not seen. trimEnd followed by one slash always leaves exactly one trailing
     * slash, as Retrofit needs: both api and api// become api/.
     */
    private val service: IndexService by lazy {
        Retrofit.Builder()
            .baseUrl(UrlConstant.BASE_URL.trimEnd('/') + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(IndexService::class.java)
    }

    fun getLatestAppVersion(appId: String, platform: String, versionName: String): Observable<AppVersionBean> =
        service.getLatestAppVersion(appId, platform, versionName).onMainThread()

    fun saveLoginAccessLog(): Observable<ResponseBody> =
        service.saveLoginAccessLog(BuildConfig.APP_ID, BuildConfig.CUSTOM_CORP_CODE, "Android").onMainThread()

    /**
     * The order matters. subscribeOn runs the call on the IO pool, observeOn moves results to the
     * main thread, and the empty fallback turns any network or Gson parse error into a bare
     * completion.
     */
    private fun <T> Observable<T>.onMainThread(): Observable<T> = subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorResumeNext(Observable.empty())
}
