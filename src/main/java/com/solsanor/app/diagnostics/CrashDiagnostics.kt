/*
 * Keeps crash evidence in private shared preferences so the next launch can report it. install
 * chains a handler that saves uncaught stack traces, markStage and clearStage bracket risky work,
 * and consumePreviousFailure reads and clears both keys.
 */
package com.solsanor.app.diagnostics

import android.content.Context
import android.os.Process
import java.io.PrintWriter
import java.io.StringWriter

object CrashDiagnostics {
    private const val PREFS = "crash_diagnostics"
    private const val KEY_REPORT = "report"
    private const val KEY_STAGE = "stage"
    private var installed = false

    fun install(context: Context) {
        // A second call would wrap the handler around itself.
        if (installed) return
        installed = true
        val appContext = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val stack = StringWriter().also { writer ->
                throwable.printStackTrace(PrintWriter(writer))
            }.toString()
            // commit, not apply, so the write finishes before the process dies.
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_REPORT, stack)
                .commit()
            // Passing the throwable on keeps the earlier handler's behaviour; with no earlier
            // handler, the process is killed directly.
            if (previous != null) previous.uncaughtException(thread, throwable) else Process.killProcess(Process.myPid())
        }
    }

    fun markStage(context: Context, stage: String) {
        // Committed synchronously so the stage is saved even if the process dies right after, with
        // no JVM exception.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_STAGE, stage)
            .commit()
    }

    fun clearStage(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_STAGE)
            .apply()
    }

    fun consumePreviousFailure(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val report = prefs.getString(KEY_REPORT, null)
        val stage = prefs.getString(KEY_STAGE, null)
        if (report == null && stage == null) return null
        prefs.edit().remove(KEY_REPORT).remove(KEY_STAGE).apply()
        // A stack trace wins; a stage alone means the process died without one.
        return report ?: "Процесс завершился на этапе: $stage. Вероятно, произошёл сбой нативной VPN-библиотеки."
    }
}
