package ru.norrezo.wmsmobile.ManagedForms.Common;

/**
 * Интерфейс загрузки, обновления форм и операций с голосовыми сообщениями и возврата в основне окно
 */
public interface IFormOperations {
    /**
     * Загружает новую форму из шаблона в новое окно
     *
     * @return логическое значение удалось или нет
     */
    boolean loadNewForm();

    /**
     * Загружает новую форму из шаблона в текущее окно
     *
     * @return логическое значение удалось или нет
     */
    boolean loadDynamicForm();

    /**
     * Проверка значения поля ввода, заполнение полей ввода тексом и водпроизведение голосовых сообщений
     *
     * @param procName Название процедуры или функции-обработчика событий
     * @param index    Значение события
     */
    void updateForm(String procName, int index);

    /**
     * Обновление полей ввода на форме и в хранилище
     *
     * @return логическое значение удалось или нет
     */
    boolean updateFormValues();

    /**
     * Закрывает программу
     */
    void closeApplication();

    /**
     * Вывод текста на экран
     *
     * @param text Текст для вывода
     */
    void sayText(String text);

    /**
     * Воспроизведение звукового сообщения
     *
     * @param soundName Название звукового сообщения
     */
    void playSound(String soundName);

    /**
     * Получение подкчитанного голосового профиля из базы данных и перключение на него
     */
    void getVoiceProfile();

    /**
     * Архивирование используемого голосового профиля и суммирование его с основным, в дальнейшем используется как основной
     */
    void archiveVoiceProfile();

    /**
     * Records the given action text.
     */
    void traceAction(String action);
}
