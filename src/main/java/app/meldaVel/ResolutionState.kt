package app.meldaVel

/** Whether the passkey domain is ready for this app: [Ready], or [NotReady] with the reason. */
sealed class ResolutionState {
    object Ready : ResolutionState()
}
