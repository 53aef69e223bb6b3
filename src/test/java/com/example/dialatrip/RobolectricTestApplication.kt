package com.example.dialatrip

import android.app.Application
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.example.dialatrip.stubs.AndroidKeyStoreStandIn
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * The application of every Robolectric test (robolectric.properties). Compose's AndroidUiDispatcher
 * is one per JVM and posts to the main looper; a callback still queued when Robolectric resets the
 * looper between tests is lost, and the dispatcher (with Compose's snapshot manager on it) then
 * never runs again, so later compose tests never get idle. The queue is drained after each test,
 * and a dispatcher stalled all the same is started again before the next. The phone's keystore is
 * stood in for (AndroidKeyStoreStandIn), as the remembered login's encrypted storage needs it.
 */
class RobolectricTestApplication : Application(), TestLifecycleApplication {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreStandIn.install()
    }

    override fun beforeTest(method: Method) {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        synchronized(field("lock").get(dispatcher)!!) {
            field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
            field("scheduledFrameDispatch").setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext) { }
    }

    override fun prepareTest(test: Any) = Unit

    override fun afterTest(method: Method) {
        shadowOf(Looper.getMainLooper()).idle()
    }
}
