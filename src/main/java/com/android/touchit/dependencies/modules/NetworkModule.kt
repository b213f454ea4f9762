/*
 * Builds the HTTP stack behind the Gateway API interface, one instance of each per application
 * component. provideGateway joins the named base OkHttpClient with the shared Retrofit.Builder,
 * sets the base URL and creates the Gateway proxy. The builder carries Gson conversion and RxJava2
 * call adapters, so Gateway methods can return Rx types.
 */
package com.android.touchit.dependencies.modules

import android.util.Log
import android.content.Context

import com.android.touchit.retrofit.Gateway
import com.google.gson.GsonBuilder

import dagger.Module
import dagger.Provides

import java.util.concurrent.TimeUnit

import javax.inject.Named
import javax.inject.Singleton

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@Module
open class NetworkModule {
    @Provides @Named(OK_HTTP_BASE) @Singleton
    open fun provideBaseOkHttpClient(context: Context): OkHttpClient {

        // BASIC level writes one line per request and per response to Logcat under the Retrofit
        // tag.
        val logging = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message -> Log.d("Retrofit", message) }).setLevel(HttpLoggingInterceptor.Level.BASIC)

        val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(CONNECT_TIMEOUT.toLong(), TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT.toLong(), TimeUnit.SECONDS)
                .build()

        return okHttpClient
    }

    @Provides
    @Singleton
    open fun provideGateway(@Named(OK_HTTP_BASE) baseClient: OkHttpClient, retrofitBuilder: Retrofit.Builder): Gateway {
        // Retrofit rejects a base URL that does not end in a slash; relative Gateway paths resolve
        // under the api/ segment.
        val retrofit = retrofitBuilder
                .baseUrl("https://api.market-hub.example/api/")
                .client(baseClient)
                .build()

        return retrofit.create(Gateway::class.java)
    }

    @Provides @Singleton
    open fun provideRetrofitBuilder(): Retrofit.Builder {
        val gson = GsonBuilder().create()
        return Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    }

    companion object {
        private const val CONNECT_TIMEOUT = 30
        private const val READ_TIMEOUT = 90
    }
}
