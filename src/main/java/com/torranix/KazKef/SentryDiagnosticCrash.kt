package com.torranix.KazKef

/** Thrown on purpose by OverlayModule.crashForDiagnostics in staging builds. */
class SentryDiagnosticCrash : RuntimeException("Diagnostic crash requested from JS")
