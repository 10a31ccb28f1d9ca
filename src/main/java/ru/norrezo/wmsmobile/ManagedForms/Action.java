/*
 * Runs one step of a form script, built from an Smp.Action message. fromSmp copies the optional
 * fields over cleared defaults. run then acts on an OperationForm according to the type string: it
 * moves to another step, sets, clears or adds to an item value, or asks the form's operations to
 * fetch data, load forms, speak, play sounds or handle voice profiles. When the template flag is
 * set, the value is first expanded through the form's template replacement. isLastAction tells
 * FormEvent.execute that a loading type ends the action list.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import java.util.UUID;

import ru.norrezo.wmsmobile.ManagedForms.Common.TypeHelper;
import ru.norrezo.wmsmobile.communication.Smp;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;

public class Action extends IExecutable {

    private String _actionTypeValue; /// тип значения ItemValue
    /**
     * Operand for run; when _isTemplate is set it is expanded on each call, so the stored text
     * keeps its placeholders.
     */
    private String _actionValue;
    private boolean _isTemplate;
    private String _itemName;
    /**
     * Selects the branch in run and decides isLastAction; it is matched exactly and
     * case-sensitively against the case labels.
     */
    private String _type;

    public Action() {
        clear();
    }

    /**
     * Empty strings rather than null let isLastAction call equals and let run switch on _type
     * before fromSmp has been called.
     */
    public void clear() {
        _itemName = "";
        _type = "";
        _actionTypeValue = "";
        _actionValue = "";
        _isTemplate = false;
    }

    public String getItemName() {
        return _itemName;
    }

    public String getType() {
        return _type;
    }

    public String getActionTypeValue() {
        return _actionTypeValue;
    }

    public String getActionValue() {
        return _actionValue;
    }

    public boolean getIsTemplate() {
        return _isTemplate;
    }

    public Action fromSmp(Smp.Action source) {
        return fromSmp(new ProxyObjectResolver(), source);
    }

    /**
     * Clears first so fields absent from the message fall back to defaults instead of keeping
     * values from an earlier fromSmp on the same instance; returns this so the IExecutable factory
     * can return it directly.
     */
    public Action fromSmp(ProxyObjectResolver resolver, Smp.Action obj) {
        clear();
        if (obj.hasItemName()) {
            _itemName = obj.getItemName();
        }
        if (obj.hasType()) {
            _type = obj.getType();
        }
        if (obj.hasActionTypeValue()) {
            _actionTypeValue = obj.getActionTypeValue();
        }
        if (obj.hasActionValue()) {
            _actionValue = obj.getActionValue();
        }
        if (obj.hasIsTemplate()) {
            _isTemplate = obj.getIsTemplate();
        }
        return this;
    }


    /** является ли действие последним в списке действий (очередного обновления формы не делаем) */
    public boolean isLastAction() {
        // FormEvent.execute stops its action list after any of these three types, even when run
        // returned true.
        return _type.equals("GetDynamicForm") || _type.equals("NextStep") || _type.equals("CallWebService");
    }

    /**
     * Выполнить действие
     * @return true - можно продолжить выполнение, false - выполнение запрещено
     */
    @Override
    synchronized public boolean run(OperationForm frm) {
        // run is synchronized on this Action, so concurrent runs of the same instance are
        // serialised; different Actions can still run on one form at the same time.
        try {
            boolean res = true;
            String actionValue = _actionValue;
            if (_isTemplate) {
                actionValue = frm.replaceTemplateString(actionValue);
            }

            frm.operations.traceAction("" + _type +
                    ", _isTemplate?" + _isTemplate +
                    ", itemName=" + _itemName +
                    ", value=" + actionValue +
                    ", _actionValue=" + _actionValue +
                    ", форма над которой выполняется действие: " + ((frm != null) ? frm.getName() : "null"));

            switch (_type) {
                case "NextStep":
                    /// следующий шаг: элемент _itemName и целое смещение из actionValue
                    String itemName = _itemName;
                    // An empty value means no offset; otherwise the value must parse as an int,
                    // e.g. "-1" gives delta -1, and non-numeric text throws into the catch below,
                    // so run returns false.
                    int delta = (actionValue != null && actionValue.isEmpty()) ? 0 : Integer.parseInt(actionValue);
                    // The item name is expanded only when it contains the "[##" marker, whatever
                    // _isTemplate says; that flag governs only the value.
                    if (itemName.contains("[##")) {
                        itemName = frm.replaceTemplateString(itemName);
                    }
                    frm.operations.updateForm(itemName, delta);
                    break;

                /* значение для поля */
                case "SetValue":
                    frm.setFormItemValue(_itemName, actionValue);
                    break;
                /* очистить значение */
                case "ClearValue":
                    frm.setFormItemValue(_itemName, "");
                    break;
                /* добавить значение */
                case "AddValue":
                    // The declared type string picks how the current item value and the action
                    // value are combined; an empty string on either side counts as zero or as
                    // nothing.
                    TypeHelper.ValueType valueType = TypeHelper.getType(_actionTypeValue);
                    String curValue = frm.getItemValue(_itemName);
                    String resValue = "";
                    switch (valueType)
                    {
                        case TYPE_INT:
                            int addDelta = 0;
                            int valCurVal = 0;
                            if (curValue != null && !curValue.isEmpty())
                                valCurVal = Integer.valueOf(curValue);
                            if (actionValue != null && !actionValue.isEmpty())
                                addDelta = Integer.valueOf(actionValue);
                            // Example: current "5" and value "3" give "8"; an empty current value
                            // with "3" gives "3".
                            resValue = String.valueOf(valCurVal + addDelta);
                            break;
                        case TYPE_FLOAT:
                            float dCurValue = 0.0f;
                            if (curValue != null && !curValue.isEmpty())
                                dCurValue = Float.valueOf(curValue);
                            float dAddDelta = 0.0f;
                            if (actionValue != null && !actionValue.isEmpty())
                                dAddDelta = Float.valueOf(actionValue);
                            // Example: "1.5" and "2" give "3.5"; the result uses Float's string
                            // form, so "2" plus "2" becomes "4.0".
                            resValue = String.valueOf(dCurValue + dAddDelta);
                            break;
                        case TYPE_STRING:
                            String cur = "";
                            if (curValue != null && !curValue.isEmpty())
                                cur = curValue;
                            String add = "";
                            if (actionValue != null && !actionValue.isEmpty())
                                add = actionValue;
                            // Plain concatenation, e.g. "AB" then "C" gives "ABC".
                            resValue = cur + add;
                            break;
                        case TYPE_DATE:
                            // Dates are not added: a non-empty current value is replaced by the
                            // action value, and an empty one stays empty.
                            if (curValue != null && !curValue.isEmpty())
                                resValue = actionValue;
                            else
                                resValue = "";
                            break;
                        default:
                            resValue = "";
                            break;
                    }
                    frm.setFormItemValue(_itemName, resValue);
                    break;
                /* получить новые данные */
                case "GetNewData":
                    // Only GetNewData and the two form-loading types take run's result from the
                    // form operations; every other branch returns true unless it throws.
                    res = frm.operations.updateFormValues();
                    break;
                /* получить новую форму-расширение */
                case "GetDynamicForm":
                    res = frm.operations.loadDynamicForm();
                    break;
                /* загрузить новую форму */
                case "CallWebService":
                    res = frm.operations.loadNewForm();
                    break;
                /* уничтожить операционную форму */
                case "EraseOperationForm":
                    frm.eraseOperationForm();
                    break;
                /* закрыть приложение */
                case "Exit":
                    frm.operations.closeApplication();
                    break;
                /* произнести текст */
                case "Say":
                    frm.operations.sayText(actionValue);
                    break;
                /* проиграть мелодию  */
                case "PlaySound":
                    frm.operations.playSound(actionValue);
                    break;
                /* установить случайное значение  */
                case "SetRandomValue":
                    UUID uid = UUID.randomUUID();
                    frm.setFormItemValue(_itemName, uid.toString());
                    break;
                /* получить голосовой профиль  */
                case "GetProfile":
                    frm.operations.getVoiceProfile();
                    break;
                /* заархивировать профиль  */
                case "ArchiveProfile":
                    frm.operations.archiveVoiceProfile();
                    break;
                case "DeletOperationForms":
                    frm.deleteOperationForms(actionValue);
                    break;
                case "ChangeLanguage":
                    break;
                // ChangeLanguage and unrecognised types do nothing and let execution continue.
                default:
            }
            return res;

        } catch (Exception ex) {
            // Any exception from parsing, templating or the form operations is logged here and
            // turned into false, which FormEvent.execute treats as a stop.
            Logger.traceError("Action", ex.getMessage() + " " + ex.getStackTrace());
            return false;
        }
    }
}
