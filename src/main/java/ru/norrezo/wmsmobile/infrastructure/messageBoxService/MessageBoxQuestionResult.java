/*
 * Answers a question dialog can return; MessageBoxService sets only Ok or Cancel.
 */
package ru.norrezo.wmsmobile.infrastructure.messageBoxService;

public enum MessageBoxQuestionResult {
    Ok,
    Cancel,
    Yes,
    No
}
