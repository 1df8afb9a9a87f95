package galledor.messenger.core

/** Состояние обычного (сотового) звонка на телефоне, как его сообщает система. */
enum class ForeignCall { IDLE, RINGING, OFFHOOK }
