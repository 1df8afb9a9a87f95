/*
 * Holds a fixed, read-only set of first-launch texts in twelve languages, indexed first by a
 * lowercase two-letter language code and then by a short string key. Every language map carries
 * the same ten keys: the welcome line, the local-storage notice, the accept button, the terms
 * sentence, the invitation-code screen title and hint, the expired, too-many-attempts and
 * wrong-code messages, and the continue button. Nothing here picks a language, falls back or
 * formats text. The caller chooses the code, looks up both levels and fills in the placeholders.
 * The tables are built once when the object is first accessed and never change afterwards.
 */
package galledor.messenger.ui

/**
 * Строки первого запуска, сгруппированные по кодам языков.
 */
object FirstLangStrings {
    /**
     * A lookup takes two steps: tables["en"]?.get("invalid") yields "Wrong code. Attempts left:
     * %d.", and String.format with 3 turns it into "Wrong code. Attempts left: 3.". A code or key
     * that is not present gives null, and a tag with a region such as pt-BR is not a key. Each
     * "terms" value has two %@ markers, for the two link targets in its [text](target) pairs. Java
     * formatting does not accept %@, so these must be filled by text replacement, in order. A new
     * key must be added to all twelve inner maps to keep them aligned.
     */
    val tables: Map<String, Map<String, String>> = mapOf(
        "ru" to mapOf(
        "hello" to "Добро пожаловать в",
        "oneLine" to "История переписки хранится только на этом телефоне",
        "accept" to "Принять и продолжить",
        "terms" to "Нажимая «Принять и продолжить», вы принимаете [Пользовательское соглашение](%@) и [Политику конфиденциальности](%@)",
        "title" to "Код приглашения",
        "hint" to "Это закрытый мессенджер для семьи и близких. Чтобы войти, введите код из 6 цифр — его даёт тот, кто пригласил вас в приложение.",
        "expired" to "Срок кода истёк, введите код ещё раз",
        "continue" to "Продолжить",
        "tooMany" to "Слишком много попыток. Попробуйте через час",
        "invalid" to "Неверный код. Осталось попыток: %d."
        ),
        "en" to mapOf(
        "hello" to "Welcome to",
        "oneLine" to "Your chat history is stored only on this phone",
        "accept" to "Agree and continue",
        "terms" to "By tapping “Agree and continue” you accept the [Terms of Use](%@) and [Privacy Policy](%@)",
        "title" to "Invitation code",
        "hint" to "This is a private messenger for family and close friends. To sign in, enter the 6-digit code from the person who invited you.",
        "expired" to "The code has expired, please enter it again",
        "continue" to "Continue",
        "tooMany" to "Too many attempts. Try again in an hour",
        "invalid" to "Wrong code. Attempts left: %d."
        ),
        "fr" to mapOf(
        "hello" to "Bienvenue dans",
        "oneLine" to "L’historique de vos discussions est conservé uniquement sur ce téléphone",
        "accept" to "Accepter et continuer",
        "terms" to "En appuyant sur « Accepter et continuer », vous acceptez les [Conditions d’utilisation](%@) et la [Politique de confidentialité](%@)",
        "title" to "Code d’invitation",
        "hint" to "Ceci est une messagerie privée pour la famille et les proches. Pour vous connecter, saisissez le code à 6 chiffres que vous a donné la personne qui vous a invité(e) dans l’application.",
        "expired" to "Le code a expiré, saisissez-le à nouveau",
        "continue" to "Continuer",
        "tooMany" to "Trop de tentatives. Réessayez dans une heure",
        "invalid" to "Code incorrect. Tentatives restantes : %d."
        ),
        "de" to mapOf(
        "hello" to "Willkommen bei",
        "oneLine" to "Ihr Chatverlauf wird nur auf diesem Telefon gespeichert",
        "accept" to "Zustimmen und fortfahren",
        "terms" to "Mit dem Tippen auf „Zustimmen und fortfahren“ akzeptieren Sie die [Nutzungsbedingungen](%@) und die [Datenschutzerklärung](%@)",
        "title" to "Einladungscode",
        "hint" to "Dies ist ein privater Messenger für Familie und enge Freunde. Geben Sie zum Anmelden den 6-stelligen Code ein, den Sie von der Person erhalten haben, die Sie zur App eingeladen hat.",
        "expired" to "Der Code ist abgelaufen, bitte geben Sie ihn erneut ein",
        "continue" to "Weiter",
        "tooMany" to "Zu viele Versuche. Versuchen Sie es in einer Stunde erneut",
        "invalid" to "Falscher Code. Verbleibende Versuche: %d."
        ),
        "es" to mapOf(
        "hello" to "Te damos la bienvenida a",
        "oneLine" to "El historial de tus chats se guarda solo en este teléfono",
        "accept" to "Aceptar y continuar",
        "terms" to "Al pulsar «Aceptar y continuar», aceptas los [Términos de uso](%@) y la [Política de privacidad](%@)",
        "title" to "Código de invitación",
        "hint" to "Este es un mensajero privado para la familia y las personas cercanas. Para entrar, introduce el código de 6 dígitos que te dio la persona que te invitó a la aplicación.",
        "expired" to "El código ha caducado, introdúcelo de nuevo",
        "continue" to "Continuar",
        "tooMany" to "Demasiados intentos. Inténtalo de nuevo dentro de una hora",
        "invalid" to "Código incorrecto. Intentos restantes: %d."
        ),
        "it" to mapOf(
        "hello" to "Benvenuto in",
        "oneLine" to "La cronologia delle tue chat è salvata solo su questo telefono",
        "accept" to "Accetta e continua",
        "terms" to "Toccando «Accetta e continua» accetti i [Termini di utilizzo](%@) e l’[Informativa sulla privacy](%@)",
        "title" to "Codice di invito",
        "hint" to "Questo è un messenger privato per la famiglia e le persone care. Per accedere, inserisci il codice di 6 cifre che ti ha dato chi ti ha invitato nell’app.",
        "expired" to "Il codice è scaduto, inseriscilo di nuovo",
        "continue" to "Continua",
        "tooMany" to "Troppi tentativi. Riprova tra un’ora",
        "invalid" to "Codice errato. Tentativi rimasti: %d."
        ),
        "ar" to mapOf(
        "hello" to "مرحبًا بك في",
        "oneLine" to "يُحفظ سجل محادثاتك على هذا الهاتف فقط",
        "accept" to "موافق ومتابعة",
        "terms" to "بالنقر على «موافق ومتابعة» فإنك توافق على [شروط الاستخدام](%@) و[سياسة الخصوصية](%@)",
        "title" to "رمز الدعوة",
        "hint" to "هذا تطبيق مراسلة خاص للعائلة والمقرّبين. للدخول، أدخل الرمز المكوّن من 6 أرقام الذي أعطاك إياه من دعاك إلى التطبيق.",
        "expired" to "انتهت صلاحية الرمز، أدخله مرة أخرى",
        "continue" to "متابعة",
        "tooMany" to "محاولات كثيرة جدًا. حاول مرة أخرى بعد ساعة",
        "invalid" to "الرمز غير صحيح. المحاولات المتبقية: %d."
        ),
        "zh" to mapOf(
        "hello" to "欢迎使用",
        "oneLine" to "您的聊天记录仅保存在这部手机上",
        "accept" to "同意并继续",
        "terms" to "点击“同意并继续”，即表示您接受[用户协议](%@)和[隐私政策](%@)",
        "title" to "邀请码",
        "hint" to "这是一款为家人和亲友打造的私密通讯应用。登录时，请输入邀请您使用本应用的人提供给您的 6 位数字代码。",
        "expired" to "代码已过期，请重新输入",
        "continue" to "继续",
        "tooMany" to "尝试次数过多，请一小时后再试",
        "invalid" to "代码错误。剩余尝试次数：%d。"
        ),
        "th" to mapOf(
        "hello" to "ยินดีต้อนรับสู่",
        "oneLine" to "ประวัติการแชทของคุณจะเก็บไว้ในโทรศัพท์เครื่องนี้เท่านั้น",
        "accept" to "ยอมรับและดำเนินการต่อ",
        "terms" to "เมื่อแตะ “ยอมรับและดำเนินการต่อ” คุณยอมรับ[ข้อกำหนดการใช้งาน](%@)และ[นโยบายความเป็นส่วนตัว](%@)",
        "title" to "รหัสเชิญ",
        "hint" to "นี่คือแอปแชทส่วนตัวสำหรับครอบครัวและคนใกล้ชิด หากต้องการเข้าสู่ระบบ ให้กรอกรหัส 6 หลักที่ผู้ชวนคุณเข้าแอปมอบให้",
        "expired" to "รหัสหมดอายุแล้ว กรุณากรอกอีกครั้ง",
        "continue" to "ต่อไป",
        "tooMany" to "ลองหลายครั้งเกินไป ลองใหม่อีกครั้งในหนึ่งชั่วโมง",
        "invalid" to "รหัสไม่ถูกต้อง เหลือโอกาสอีก: %d ครั้ง"
        ),
        "pt" to mapOf(
        "hello" to "Bem-vindo ao",
        "oneLine" to "O histórico das suas conversas fica guardado apenas neste telefone",
        "accept" to "Aceitar e continuar",
        "terms" to "Ao tocar em “Aceitar e continuar”, aceita os [Termos de Uso](%@) e a [Política de Privacidade](%@)",
        "title" to "Código de convite",
        "hint" to "Este é um mensageiro privado para a família e pessoas próximas. Para entrar, insira o código de 6 dígitos que recebeu de quem o convidou para a aplicação.",
        "expired" to "O código expirou, insira-o novamente",
        "continue" to "Continuar",
        "tooMany" to "Demasiadas tentativas. Tente novamente dentro de uma hora",
        "invalid" to "Código incorreto. Tentativas restantes: %d."
        ),
        "tr" to mapOf(
        "hello" to "Hoş geldiniz",
        "oneLine" to "Sohbet geçmişiniz yalnızca bu telefonda saklanır",
        "accept" to "Kabul et ve devam et",
        "terms" to "“Kabul et ve devam et” düğmesine dokunarak [Kullanım Koşulları](%@)’nı ve [Gizlilik Politikası](%@)’nı kabul etmiş olursunuz",
        "title" to "Davet kodu",
        "hint" to "Bu, aile ve yakınlar için kapalı bir mesajlaşma uygulamasıdır. Giriş yapmak için sizi uygulamaya davet eden kişinin verdiği 6 haneli kodu girin.",
        "expired" to "Kodun süresi doldu, lütfen tekrar girin",
        "continue" to "Devam",
        "tooMany" to "Çok fazla deneme yapıldı. Bir saat sonra tekrar deneyin",
        "invalid" to "Kod yanlış. Kalan deneme hakkı: %d."
        ),
        "hi" to mapOf(
        "hello" to "आपका स्वागत है",
        "oneLine" to "आपकी चैट का इतिहास केवल इसी फ़ोन में सहेजा जाता है",
        "accept" to "स्वीकार करें और आगे बढ़ें",
        "terms" to "“स्वीकार करें और आगे बढ़ें” पर टैप करके आप [उपयोग की शर्तें](%@) और [गोपनीयता नीति](%@) स्वीकार करते हैं",
        "title" to "आमंत्रण कोड",
        "hint" to "यह परिवार और करीबी लोगों के लिए एक निजी मैसेंजर है। साइन इन करने के लिए वह 6 अंकों का कोड दर्ज करें, जो आपको ऐप में बुलाने वाले व्यक्ति ने दिया है।",
        "expired" to "कोड की समय-सीमा समाप्त हो गई है, कृपया दोबारा दर्ज करें",
        "continue" to "जारी रखें",
        "tooMany" to "बहुत अधिक प्रयास हो चुके हैं। एक घंटे बाद फिर कोशिश करें",
        "invalid" to "कोड गलत है। शेष प्रयास: %d।"
        )
    )
}
