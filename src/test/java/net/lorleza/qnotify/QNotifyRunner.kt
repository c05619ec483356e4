package net.lorleza.qnotify

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Come Android a ogni avvio del processo: androidx.startup e WorkManager nuovi (Robolectric riusa
 * le classi, e con loro le istanze del test precedente) e i content provider del manifest (WorkManager via
 * androidx.startup) prima di Application.onCreate.
 */
class QNotifyRunner(classe: Class<*>) : RobolectricTestRunner(classe) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val statiche = mapOf(
            "androidx.startup.AppInitializer" to listOf("sInstance"),
            "androidx.work.impl.WorkManagerImpl" to listOf("sDefaultInstance", "sDelegatedInstance")
        )
        for ((classe, campi) in statiche) for (campo in campi) {
            sandbox.robolectricClassLoader.loadClass(classe).getDeclaredField(campo).apply { isAccessible = true }.set(null, null)
        }
        val ambiente = (sandbox as AndroidSandbox).testEnvironment
        ambiente.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(ambiente, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
