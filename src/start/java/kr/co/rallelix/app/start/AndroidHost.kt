package kr.co.rallelix.app.start

import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kr.co.rallelix.stubs.keystore.AndroidKeyStoreStandIn
import kr.co.rallelix.stubs.mvp2.Mvp2StandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of starting the app under Robolectric, shared by the start and the tests: the
 * device's AndroidKeyStore and the MVP2 service are stand-ins here, and Robolectric does not
 * create the manifest's content providers, so WorkManager's initializer is run by hand.
 */
object AndroidHost {
    private const val STARTUP_AUTHORITY = "kr.co.rallelix.app.androidx-startup"

    fun prepare() {
        AndroidKeyStoreStandIn.install()
        Mvp2StandIn.ensureStarted()
        if (!WorkManagerImpl.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, STARTUP_AUTHORITY)
        } else {
            // Robolectric gives each test a new Application but keeps the statics, and the startup
            // provider runs an initializer only once: the WorkManager made for an earlier
            // Application is replaced by one for this one, as a new process would have.
            val configuration = Configuration.Builder().build()
            WorkManagerImpl.setDelegate(
                WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration, WorkManagerTaskExecutor(configuration.taskExecutor)),
            )
        }
    }

    /**
     * Network calls finish on background threads and resume on the main looper, which Robolectric
     * only runs when asked, so the looper is idled until the condition holds.
     */
    fun settle(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.nanoTime() < deadline) { "did not settle within $timeoutMs ms" }
            Thread.sleep(20)
        }
    }
}
