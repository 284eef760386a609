package app.account

/**
 * The app's screens. MainViewModel.onScreenEntered and leaveScreen key on the ordinals of Home (3),
 * Receive (4), Pay (5), History (7) and Sticker (10), so the order matters.
 */
enum class Destination { Welcome, Wallet, Contacts, Home, Receive, Pay, Settings, History, About, Security, Sticker, Diagnostics }
