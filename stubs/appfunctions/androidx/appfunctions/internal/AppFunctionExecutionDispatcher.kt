/*
 * Stands in for AppFunctionExecutionDispatcher of the androidx.appfunctions library, which no
 * registry serves here. It runs one request in the service's scope: reads the parameters that the
 * inventory declares for the function (a missing or mistyped one answers
 * AppFunctionInvalidArgumentException), hands them to the service's function, writes what the
 * function returns as the response's return value, and answers the callback once. A function the
 * inventory doesn't know gets no parameters; the service then answers that it isn't found. An
 * exception that the function throws becomes the error response (an AppFunctionException as it is,
 * any other as an AppFunctionException with its message). Cancelling the signal cancels the run,
 * and then no answer is given.
 */
package androidx.appfunctions.internal

import android.os.CancellationSignal
import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionException
import androidx.appfunctions.AppFunctionFunctionNotFoundException
import androidx.appfunctions.AppFunctionInvalidArgumentException
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import java.util.function.Consumer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object AppFunctionExecutionDispatcher {
    fun dispatchExecuteAppFunction(
        scope: CoroutineScope,
        request: ExecuteAppFunctionRequest,
        inventory: AppFunctionInventory,
        cancellationSignal: CancellationSignal,
        callback: Consumer<ExecuteAppFunctionResponse>,
        execute: suspend (Map<String, Any?>) -> Any?,
    ) {
        val job = scope.launch {
            val response = try {
                val metadata = inventory.functionIdToMetadataMap[request.functionIdentifier]
                val parameters = metadata?.let { readParameters(it, request.functionParameters) }.orEmpty()
                val result = execute(parameters)
                    ?: throw AppFunctionException("${request.functionIdentifier} returned nothing")
                if (metadata == null) throw AppFunctionFunctionNotFoundException(request.functionIdentifier)
                val returnValue = AppFunctionData.Builder()
                metadata.response.write(returnValue, ExecuteAppFunctionResponse.Success.PROPERTY_RETURN_VALUE, result)
                ExecuteAppFunctionResponse.Success(returnValue.build())
            } catch (e: CancellationException) {
                throw e
            } catch (e: AppFunctionException) {
                ExecuteAppFunctionResponse.Error(e)
            } catch (e: Exception) {
                ExecuteAppFunctionResponse.Error(AppFunctionException(e.message ?: e.javaClass.simpleName))
            }
            callback.accept(response)
        }
        cancellationSignal.setOnCancelListener { job.cancel() }
    }

    private fun readParameters(metadata: AppFunctionMetadata, data: AppFunctionData): Map<String, Any?> =
        metadata.parameters.mapValues { (name, type) ->
            val value = try {
                type.read(data, name)
            } catch (e: AppFunctionException) {
                throw e
            } catch (e: Exception) {
                throw AppFunctionInvalidArgumentException("Parameter $name can't be read: ${e.message}")
            }
            value ?: throw AppFunctionInvalidArgumentException("Parameter $name is missing or of another type")
        }
}
