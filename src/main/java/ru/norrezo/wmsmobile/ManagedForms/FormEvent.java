/*
 * Holds one event binding for a form: event type, item name, key code and Alt/Ctrl/Shift flags,
 * plus the list of executables to run for it. fromSmp fills it from an Smp.FormEvent over cleared
 * defaults (OnKeyPress, key 0, no modifiers). execute runs the list against a form in order until
 * a stop condition is met.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import java.util.ArrayList;
import java.util.List;

import ru.norrezo.wmsmobile.communication.Smp;

public class FormEvent {
    private boolean _alt;
    private boolean _ctrl;
    private boolean _shift;
    private String _item;
    private int _key;
    private Smp.EventType _typeEvent;
    List<IExecutable> _actions = new ArrayList<>();

    public Smp.EventType getTypeEvent() {
        return _typeEvent;
    }

    public String getItem() {
        return _item;
    }

    public int getKey() {
        return _key;
    }

    public boolean getAlt() {
        return _alt;
    }

    public boolean getCtrl() {
        return _ctrl;
    }

    public boolean getShift() {
        return _shift;
    }

    public List<IExecutable> actions() {
        return _actions;
    }

    public FormEvent() {
        clear();
    }

    public void clear() {
        _typeEvent = Smp.EventType.OnKeyPress;
        _item = "";
        _key = 0;
        _alt = false;
        _ctrl = false;
        _shift = false;
        _actions.clear();
    }

    public FormEvent fromSmp(Smp.FormEvent source) {
        return fromSmp(new ProxyObjectResolver(), source);
    }

    public FormEvent fromSmp(ProxyObjectResolver resolver, Smp.FormEvent obj) {
        // Clearing empties _actions, so a reused instance does not collect actions from earlier
        // messages.
        clear();
        if (obj.hasTypeEvent()) _typeEvent = obj.getTypeEvent();
        if (obj.hasItem()) _item = obj.getItem();
        if (obj.hasKey()) _key = obj.getKey();
        if (obj.hasAlt()) _alt = obj.getAlt();
        if (obj.hasCtrl()) _ctrl = obj.getCtrl();
        if (obj.hasShift()) _shift = obj.getShift();

        for (Smp.IExecutable item : obj.getArrActionsList()) {
            _actions.add(IExecutable.fromSmp(resolver, item));
        }
        return this;
    }

    public void execute(OperationForm frm) {
        // An Action stops the list when run returns false or when isLastAction marks a loading
        // type; any other node stops it when run returns true, that is, when a Condition matched.
        // Example: [SetValue, Condition false, Condition true, Exit] runs the first three and
        // skips Exit.
        for (IExecutable ex : _actions) {
            if (ex.getClass().equals(Action.class)) {
                Action action = (Action) ex;
                boolean stop = !ex.run(frm);

                if (stop || action.isLastAction()) {
                    break;
                }
            } else {
                if (ex.run(frm)) {
                    break;
                }
            }
        }

    }
}
