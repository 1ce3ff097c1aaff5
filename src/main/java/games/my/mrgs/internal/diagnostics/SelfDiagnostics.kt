package games.my.mrgs.internal.diagnostics

import games.my.mrgs.MRGSLog

/**
 * The SDK's start-up self-tests; a test that fails is reported in the SDK log with every flag.
 */
internal object SelfDiagnostics {

    /** Each test fails when its step has not happened within checkTime milliseconds. */
    enum class Tests(val checkTime: Long) {
        /**
         * Example: core initialization not reached within 10,000 ms (10 s) fails. The application
         * run gets 30 s.
         */
        CORE_INITIALIZATION(10_000L),
        TRACKING_SESSIONS(10_000L),
        APPLICATION_RUN(30_000L),
    }

    @JvmField
    val core: CoreDiagnostic = CoreDiagnostic { test, msg, diagnostic ->
        MRGSLog.error("MRGS self-diagnostics: $test failed, $msg: $diagnostic")
    }
}
