package galledor.messenger.ui

// MARK: - Call session

enum class VideoOffer { INCOMING, OUTGOING }
