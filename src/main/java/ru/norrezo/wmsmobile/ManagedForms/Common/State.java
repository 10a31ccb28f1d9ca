package ru.norrezo.wmsmobile.ManagedForms.Common;

/**
 * Состояние при завершении работы метода
 */
public class State {
    /**
     * Констракторы
     */
    public State() {
        // A new State counts as failed until success is set.
        success = false;
    }

    public State(boolean success) {
        this.success = success;
    }

    /**
     * Метод выполнен
     */
    public boolean success;
}
