/*
 * Stands in for the app-function service base of the androidx.appfunctions library, which no
 * registry serves here. The system binds an app's service with the action [SERVICE_INTERFACE]
 * (the manifest guards it with BIND_APP_FUNCTION_SERVICE) and hands each request to
 * onExecuteFunction through the binder; the answer comes back through the callback. The binder is
 * an in-process one: the system here is whoever binds the service in this process (the tests do
 * the system's part). A bind with any other action gets no binder.
 */
package androidx.appfunctions.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.CancellationSignal
import android.os.IBinder
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import java.util.function.Consumer

abstract class AppFunctionService : Service() {
    /** Runs [request] and answers [callback] once, unless [cancellationSignal] is cancelled first. */
    abstract fun onExecuteFunction(
        request: ExecuteAppFunctionRequest,
        cancellationSignal: CancellationSignal,
        callback: Consumer<ExecuteAppFunctionResponse>,
    )

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) ExecuteBinder() else null

    /** What the system calls on the bound service. */
    inner class ExecuteBinder : Binder() {
        fun executeAppFunction(
            request: ExecuteAppFunctionRequest,
            cancellationSignal: CancellationSignal,
            callback: Consumer<ExecuteAppFunctionResponse>,
        ) = onExecuteFunction(request, cancellationSignal, callback)
    }

    companion object {
        const val SERVICE_INTERFACE = "android.app.appfunctions.AppFunctionService"
    }
}
