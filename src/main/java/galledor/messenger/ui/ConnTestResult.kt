package galledor.messenger.ui

// Итог прогона теста соединения.
enum class ConnTestResult(val code: String) { OK("ok"), FAIL("fail"), CANCELLED("cancelled") }
