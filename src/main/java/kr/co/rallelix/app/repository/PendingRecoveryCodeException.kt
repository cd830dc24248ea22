/*
 * Keeps an already-created recovery code when a later step fails; the message embeds the code and
 * the cause.
 */
package kr.co.rallelix.app.repository

class PendingRecoveryCodeException(
    val recoveryCode: String,
    cause: Throwable,
) : Exception(
    "회복코드 $recoveryCode 는 생성되었지만 기기 연결 단계에서 실패했습니다. 아래 입력된 코드로 ‘기존 회복코드로 연결’을 다시 눌러 주세요. 원인: ${cause.message ?: cause.javaClass.simpleName}",
    cause,
)
