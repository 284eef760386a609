package session

/** Reacts to a broadcast that SignalReceiver forwards. */
interface PaymentSession {
    fun onBroadcast()
}
