/*
 * Coroutine exception handler for the accessibility service that logs every uncaught coroutine
 * failure through AppLog and ignores the context argument. Its constructor takes the handler Key,
 * so it occupies the standard exception-handler slot of a context.
 */
package kr.co.rallelix.app.accessibility

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kr.co.rallelix.app.util.AppLog

class RalleLixAccessibilityServiceCoroutineExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        AppLog.e("접근성 서비스 비동기 처리 실패", exception)
    }
}
