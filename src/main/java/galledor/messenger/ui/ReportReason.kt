package galledor.messenger.ui

/** Причина жалобы. */
enum class ReportReason { SPAM, ABUSE, FRAUD, OTHER }
