/*
 * Builds the Russian error text shown when 1С rejects a request: a 401 or 403 headline with advice
 * on what to check, followed by the server's response body when there is one.
 */
package ru.dorlerel.inventory;

final class AccessMessages {
    private AccessMessages() {
    }

    /**
     * Any code other than 401 gets the 403 text; the data flag only chooses between data-access
     * and login wording for 401.
     */
    static String denied(int code, boolean data, String body) {
        String headline;
        if (code == 401) {
            String what = data
                    ? "Сервер отклонил доступ к данным 1С (HTTP 401)."
                    : "Сервер отклонил вход в 1С (HTTP 401).";
            headline = what
                    + "\n\nHTTP 401 не позволяет однозначно отличить неверный пароль от запрета доступа. "
                    + "Проверьте имя для входа и пароль пользователя 1С, аутентификацию 1С:Предприятия, "
                    + "права профиля и ограничения групп доступа. Не назначайте полные права или широкую "
                    + "роль OData для обхода ограничений складов.";
        } else {
            headline = "Доступ запрещён в 1С (HTTP 403).\n\n"
                    + "Проверьте право работы через OData и права на документы инвентаризации, "
                    + "склады, номенклатуру и штрихкоды. Полные права администратора приложению не требуются.";
        }
        // A null, empty or whitespace-only body leaves the headline alone; otherwise the trimmed
        // body is appended after a blank line.
        return body == null || body.trim().isEmpty() ? headline : headline + "\n\nОтвет 1С: " + body.trim();
    }
}
