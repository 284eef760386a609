package session

/** Reacts to a broadcast that SignalReceiver forwards. */
interface BroadcastListener {
    fun onBroadcast()
}
