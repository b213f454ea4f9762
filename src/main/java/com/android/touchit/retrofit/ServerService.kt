/*
 * Turns every Gateway Observable into exactly one ServiceCallback call. The result goes to
 * onSuccess. An error is sorted into one of three onFailure shapes: HTTP errors carry the server's
 * message and codes, IOExceptions become the network-error constants, and anything else becomes a
 * generic request failure. All subscriptions share one CompositeDisposable, so a single dispose()
 * cancels every call still in flight.
 */
package com.android.touchit.retrofit

import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.io.IOException

/**
 * Runs Gateway calls off the main thread and answers on it. The subscriptions are held until
 * dispose(), which the owning activity calls when it is destroyed.
 */
class ServerService {
    private val disposables = CompositeDisposable()

    fun <T> serviceCall(call: Observable<T>, serviceCallback: ServiceCallback<T>) {
        // subscribeOn moves the request onto an io thread and observeOn brings both callbacks
        // back. This lets a ServiceCallback touch views directly.
        disposables.add(call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ serviceCallback.onSuccess(it) }, { onError(it, serviceCallback) }))
    }

    private fun <T> onError(throwable: Throwable, serviceCallback: ServiceCallback<T>) {
        when (throwable) {
            is HttpException -> {
                // The body's errors.message when it has one, else the whole body, which callers
                // such as SignupActivity read as JSON.
                val body = throwable.response()?.errorBody()?.string() ?: Constants.EMPTY_STRING
                // Gson can throw on a body that is not JSON, such as an HTML error page. The catch
                // turns that into null, so the raw body is reported instead.
                val errors = try {
                    Gson().fromJson(body, ApiErrorResponse::class.java)?.errors
                } catch (e: Exception) {
                    null
                }
                // Example: an HttpException with code 401 whose body has errors.message "missing
                // or invalid token" reports that text, with statusCode "401" and errors.code, or
                // empty when there is none.
                serviceCallback.onFailure(errors?.message ?: body, throwable.code().toString(),
                        errors?.code ?: Constants.EMPTY_STRING)
            }
            is IOException -> serviceCallback.onFailure(Constants.NETWORK_ERROR,
                    Constants.ApiErrorCodes.INTERNET_NOT_AVAILABLE.toString(), Constants.EMPTY_STRING)
            else -> serviceCallback.onFailure(Constants.REQUEST_FAILURE, Constants.EMPTY_STRING,
                    Constants.EMPTY_STRING)
        }
    }

    /**
     * After this, the instance stays disposed. CompositeDisposable disposes anything added later,
     * so later serviceCall requests are cancelled at once and never report.
     */
    fun dispose() {
        disposables.dispose()
    }
}
