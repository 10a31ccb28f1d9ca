/*
 * Common base for the executable nodes, Action and Condition: run applies a node to an
 * OperationForm, and the static fromSmp builds the node from whichever one the Smp.IExecutable
 * message holds, returning null when it holds neither.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import ru.norrezo.wmsmobile.communication.Smp;

public abstract class IExecutable {
    /**
     * Выполнить
     *
     * @return true — можно продолжить обработку, false — вся обработка завершена\нужно завершить
     */
    public abstract boolean run(OperationForm frm);

    public static IExecutable fromSmp(ProxyObjectResolver resolver, Smp.IExecutable obj) {
        if (obj.hasAction()) return new Action().fromSmp(resolver, obj.getAction());
        else if (obj.hasCondition()) return new Condition().fromSmp(resolver, obj.getCondition());
        return null;
    }
}
