/*
 * Guards a group of child nodes in the executable tree. fromSmp copies the comparison settings and
 * builds the children through IExecutable.fromSmp. run compares a left and a right value,
 * expanding either one through the form's templates when its flag is set, and runs the children
 * only when the comparison holds. TypeHelper.compare reads both values by the _type string, and
 * _expression turns the number it returns into true or false. Because a child can itself be a
 * Condition, the tree can nest to any depth.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import java.util.ArrayList;
import java.util.List;

import ru.norrezo.wmsmobile.ManagedForms.Common.TypeHelper;
import ru.norrezo.wmsmobile.communication.Smp;

/** Условие
 * Содержит действия и вложенные условия
 */
public class Condition extends IExecutable {

    private String _itemName; /// имя элемента управления к которому применяется условие
    private String _type;
    private String _formatValue;
    /** действия */
    List<IExecutable> _actions = new ArrayList<>();

    private String _lValue;
    private String _rValue;
    private boolean _isTemplateLValue;
    private boolean _isTemplateRValue;
    private Smp.ExpressionType _expression;

    public String getItemName(){return  _itemName;}
    public String getType(){return  _type;}
    public String getFormatValue(){return  _formatValue;}
    public List<IExecutable> actions(){return  _actions;}

    public String getLValue(){return  _lValue;}
    public String getRValue(){return  _rValue;}
    public boolean getIsTemplateLValue(){return  _isTemplateLValue;}
    public boolean getIsTemplateRValue(){return  _isTemplateRValue;}
    public Smp.ExpressionType getExpression(){return  _expression;}

    public Condition() {
        clear();
    }

    public void clear() {
        // Emptying the child list matters for reuse: fromSmp calls clear and then appends, so
        // without this the children of a previous message would remain.
        _actions.clear();
        _itemName = "";
        _type = "";
        _formatValue = "";
        _lValue = "";
        _rValue = "";
        _isTemplateLValue = false;
        _isTemplateRValue = false;
        // Equal is the fallback operator when the message carries none.
        _expression = Smp.ExpressionType.Equal;
    }

    public Condition fromSmp(Smp.Condition source) {
        return fromSmp(new ProxyObjectResolver(), source);
    }

    public Condition fromSmp(ProxyObjectResolver resolver, Smp.Condition obj) {
        clear();
        if (obj.hasItemName()) {
            _itemName = obj.getItemName();
        }
        if (obj.hasType()) {
            _type = obj.getType();
        }
        if (obj.hasFormatValue()) {
            _formatValue = obj.getFormatValue();
        }
        // Children keep message order, and run follows that order.
        for (Smp.IExecutable item : obj.getArActionsList()) {
            _actions.add(IExecutable.fromSmp(resolver, item));
        }
        if (obj.hasLValue()) {
            _lValue = obj.getLValue();
        }
        if (obj.hasRValue()) {
            _rValue = obj.getRValue();
        }
        if (obj.hasIsTemplateLValue()) {
            _isTemplateLValue = obj.getIsTemplateLValue();
        }
        if (obj.hasIsTemplateRValue()) {
            _isTemplateRValue = obj.getIsTemplateRValue();
        }
        if (obj.hasExpression()) {
            _expression = obj.getExpression();
        }
        return this;
    }

    /**
     * Выполнить само условие
     */
    @Override
    public boolean run(OperationForm frm) {
        // A false comparison skips every child and returns false.
        boolean compareRes = compareValue(frm);

        if (compareRes) {
            // Actions run with their result ignored, so a failing Action does not stop the loop;
            // the first nested Condition that returns true ends the loop at once and skips the
            // remaining children. Example: children [Action A, Condition C true, Action B] run A
            // and C, skip B, and return true.
            for (IExecutable ex : _actions) {
                Class<?> currentClass = ex.getClass();
                if (currentClass.equals(Action.class)) {
                    ex.run(frm);
                    compareRes = true;
                } else if (currentClass.equals(Condition.class)) {
                    boolean nestedRes = ex.run(frm);
                    if (nestedRes) {
                        return nestedRes;
                    }
                }
            }
        }
        // Returns true whenever the comparison held, whatever the children returned.
        return compareRes;
    }

    /**
     * Проверка логического условия
     */
    private boolean compareValue(OperationForm frm) {
        /// сравнение значений
        String curLValue = _lValue;
        String curRValue = _rValue;
        if (_isTemplateLValue) {
            curLValue = frm.replaceTemplateString(curLValue);
        }
        if (_isTemplateRValue) {
            curRValue = frm.replaceTemplateString(curRValue);
        }

        // Only the sign of the result is used; for example More is true for any positive number
        // and LessOrEqual for zero or a negative one.
        int comparisionRes = TypeHelper.compare(curLValue, curRValue, _type);
        switch (_expression)
        {
            case Equal: return comparisionRes == 0;
            case NotEqual: return comparisionRes != 0;
            case More: return comparisionRes > 0;
            case Less: return comparisionRes < 0;
            case MoreOrEqual: return comparisionRes >= 0;
            case LessOrEqual: return comparisionRes <= 0;
            // Operators outside the six listed make the condition false.
            default: return false;
        }
    }

}
