package com.eltenix.push.internal.platform.repository

/**
 * Класс ответа по токену в случае провала.
 */
data class ExceptionMessage(val message: String) : TokenResponse()
