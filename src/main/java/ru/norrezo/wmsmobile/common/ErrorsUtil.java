/*
 * Maps raw error text to a short Russian user message by substring tests checked in order, and the
 * first match wins. Null text or no match returns defaultMessage.
 */
package ru.norrezo.wmsmobile.common;

public class ErrorsUtil {
    public static String getReadableError(String errorText, String defaultMessage) {
        if (errorText == null) return defaultMessage;
        if (errorText.contains("подключения к веб-сервису")) {
            return "В 1С сервисе произошла ошибка.";
        } else if (errorText.contains("Клиент обнаружил тип содержимого ответа") && errorText.contains(">500 -")) {
            return "При вызове 1С сервиса произошла ошибка.";
        } else if (errorText.contains("ENETUNREACH")) {
            return "Сеть недоступна.";
        } else if (errorText.contains("ECONNREFUSED")) {
            return "Сервер мобильных приложений не доступен.";
        }
        return defaultMessage;
    }
}
