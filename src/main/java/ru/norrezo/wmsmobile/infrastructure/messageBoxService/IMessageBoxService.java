/*
 * Shows message dialogs of three kinds and asks a question, returning the user's answer.
 */
package ru.norrezo.wmsmobile.infrastructure.messageBoxService;

public interface IMessageBoxService {
    void showInfo(String message);

    void showWarning(String message);

    void showError(String message);

    MessageBoxQuestionResult showQuestion(String message);
}
