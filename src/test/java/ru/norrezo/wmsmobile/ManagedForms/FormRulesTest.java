/*
 * Tests cover the form rule engine: Condition checks, FormEvent action chains, AddValue,
 * Operation.deleteOperationForms, the numeric text watchers and TypeHelper.compareDate. Messages
 * are built from protobuf JSON written with single quotes. setUp gives each test a fresh
 * OperationForm on a new Operation. It binds a dynamic-proxy IFormOperations that records each
 * call in _calls and answers with a fixed boolean. Item values go through MainActivity's static
 * setFormItemValue and getItemValue, and each test uses its own item names.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.ManagedForms.Common.DecimalTextWatcher;
import ru.norrezo.wmsmobile.ManagedForms.Common.IFormOperations;
import ru.norrezo.wmsmobile.ManagedForms.Common.IntTextWatcher;
import ru.norrezo.wmsmobile.ManagedForms.Common.TypeHelper;
import ru.norrezo.wmsmobile.communication.Smp;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.infrastructure.settings.LogSettings;

/** Conditions, event chains, actions and input rules of the forms, on a form with a recording IFormOperations. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {
    private final List<String> _calls = new ArrayList<>();
    private OperationForm _form;

    @Before
    public void setUp() {
        Logger.setSettings(LogSettings.getDefault());
        _form = new OperationForm();
        _form.setOperation(new Operation());
        // GetNewData fails; every other operation succeeds.
        _form.bindFormOpeations((IFormOperations) Proxy.newProxyInstance(IFormOperations.class.getClassLoader(),
                new Class<?>[]{IFormOperations.class}, (proxy, method, args) -> {
                    // updateForm is recorded with both arguments, e.g. "updateForm Next 2"; other
                    // calls are recorded by name only.
                    _calls.add(method.getName() + (method.getName().equals("updateForm") ? " " + args[0] + " " + args[1] : ""));
                    // Boolean methods return true except updateFormValues; methods that return
                    // anything else get null.
                    return method.getReturnType() == boolean.class ? !method.getName().equals("updateFormValues") : null;
                }));
    }

    /** A message from its protobuf JSON form, written with single quotes. */
    private static <T extends Message.Builder> T parse(T builder, String json) throws Exception {
        // Every single quote becomes a double quote, so values cannot contain quotes.
        JsonFormat.parser().merge(json.replace('\'', '"'), builder);
        return builder;
    }

    private void execute(String actions) throws Exception {
        // The actions are wrapped as arrActions, converted with fromSmp and run on the test's
        // form.
        new FormEvent().fromSmp(parse(Smp.FormEvent.newBuilder(), "{'arrActions': [" + actions + "]}").build()).execute(_form);
    }

    private static String set(String name) {
        // The value "1" marks an item as set; an item no action reached reads as null.
        return "{'action': {'type': 'SetValue', 'itemName': '" + name + "', 'actionValue': '1'}}";
    }

    private boolean condition(String json) throws Exception {
        return new Condition().fromSmp(parse(Smp.Condition.newBuilder(), json).build()).run(_form);
    }

    @Test
    public void conditionComparesWithEachExpression() throws Exception {
        String[] expressions = {"Equal", "NotEqual", "More", "Less", "MoreOrEqual", "LessOrEqual"};
        // The arrays pair with expressions by index. For More, 5 > 3 is true but 3 > 3 is false;
        // for MoreOrEqual, both are true.
        boolean[] fiveToThree = {false, true, true, false, true, false};
        boolean[] threeToThree = {true, false, false, false, true, true};
        for (int i = 0; i < expressions.length; i++) {
            // lValue comes last, so one prefix serves both cases.
            String json = "{'type': 'int', 'rValue': '3', 'expression': '" + expressions[i] + "', 'lValue': ";
            assertEquals(expressions[i], fiveToThree[i], condition(json + "'5'}"));
            assertEquals(expressions[i], threeToThree[i], condition(json + "'3'}"));
        }
    }

    @Test
    public void conditionReplacesTemplatesOnTheFlaggedSides() throws Exception {
        MainActivity.setFormItemValue("a", "x");
        MainActivity.setFormItemValue("b", "x");
        String json = "{'type': 'string', 'lValue': '[##a##]', 'rValue': '[##b##]', ";
        // With both sides replaced, "x" equals "x". With one side left as its template, "x" meets
        // "[##b##]" and the check fails.
        assertTrue(condition(json + "'isTemplateLValue': true, 'isTemplateRValue': true}"));
        assertEquals(false, condition(json + "'isTemplateLValue': true}"));
        assertEquals(false, condition(json + "'isTemplateRValue': true}"));
    }

    @Test
    public void trueConditionsStopTheirChains() throws Exception {
        // No type is given, and 'a' equals 'a', so this nested condition is true.
        String nested = "{'condition': {'lValue': 'a', 'rValue': 'a', 'arActions': [" + set("nested") + "]}}";
        // The outer condition is true: it sets first, and its nested true condition sets nested.
        // Nothing after either true condition runs, so skipped and afterTrue stay unset.
        execute("{'condition': {'type': 'int', 'lValue': '1', 'rValue': '1', 'arActions': [" + set("first") + ", " + nested + ", "
                + set("skipped") + "]}}, " + set("afterTrue"));
        assertEquals("1", MainActivity.getItemValue("first"));
        assertEquals("1", MainActivity.getItemValue("nested"));
        assertNull(MainActivity.getItemValue("skipped"));
        assertNull(MainActivity.getItemValue("afterTrue"));

        // A false condition skips its own actions, and the chain goes on to afterFalse.
        execute("{'condition': {'lValue': 'a', 'rValue': 'b', 'arActions': [" + set("inFalse") + "]}}, " + set("afterFalse"));
        assertNull(MainActivity.getItemValue("inFalse"));
        assertEquals("1", MainActivity.getItemValue("afterFalse"));
    }

    @Test
    public void eventStopsAfterFailedOrLastAction() throws Exception {
        // GetNewData fails through the proxy's false answer, so the action after it never runs.
        execute("{'action': {'type': 'GetNewData'}}, " + set("afterFailed"));
        assertNull(MainActivity.getItemValue("afterFailed"));

        // NextStep calls updateForm with the item name and value and ends the event; the action
        // after it is skipped.
        execute(set("before") + ", {'action': {'type': 'NextStep', 'itemName': 'Next', 'actionValue': '2'}}, " + set("afterLast"));
        assertEquals("1", MainActivity.getItemValue("before"));
        assertTrue(_calls.contains("updateForm Next 2"));
        assertNull(MainActivity.getItemValue("afterLast"));
    }

    @Test
    public void addValueAddsByType() throws Exception {
        MainActivity.setFormItemValue("int", "5");
        MainActivity.setFormItemValue("float", "1.5");
        MainActivity.setFormItemValue("string", "ab");
        MainActivity.setFormItemValue("date", "01.01.2024");
        StringBuilder actions = new StringBuilder();
        // Each row is item, actionTypeValue, actionValue. Expected: 5 + 3 = 8, 1.5 + 2 = 3.5, "ab"
        // + "c" = "abc", the date becomes "02.02.2024", and noDate, which has no value, ends as
        // "".
        String[][] adds = {{"int", "int", "3"}, {"float", "float", "2"}, {"string", "string", "c"}, {"date", "date", "02.02.2024"}, {"noDate", "date", "02.02.2024"}};
        for (String[] add : adds)
            actions.append(actions.length() > 0 ? ", " : "").append("{'action': {'type': 'AddValue', 'itemName': '").append(add[0])
                    .append("', 'actionTypeValue': '").append(add[1]).append("', 'actionValue': '").append(add[2]).append("'}}");
        execute(actions.toString());
        assertEquals("8", MainActivity.getItemValue("int"));
        assertEquals("3.5", MainActivity.getItemValue("float"));
        assertEquals("abc", MainActivity.getItemValue("string"));
        assertEquals("02.02.2024", MainActivity.getItemValue("date"));
        assertEquals("", MainActivity.getItemValue("noDate"));
    }

    @Test
    public void deleteOperationFormsRemovesEveryFormOfThatName() throws Exception {
        Operation operation = _form.getOperation();
        // Two forms named A with index 0 (the default) and 1, plus B.
        for (String json : new String[]{"{'name': 'A'}", "{'name': 'A', 'index': 1}", "{'name': 'B'}"})
            operation.forms().add(new OperationForm().fromSmp(parse(Smp.OperationForm.newBuilder(), json).build()));
        // Both A forms go regardless of index, and B remains.
        operation.deleteOperationForms("A");
        assertEquals(1, operation.forms().size());
        assertEquals("B", operation.forms().get(0).getName());
    }

    @Test
    public void numberWatchersRestoreARefusedEdit() throws Exception {
        // An itemStepTextBox message yields an ItemStepTextBox, which gets the test's form before
        // the watchers use it.
        ItemStep box = ItemStep.fromSmp(new ProxyObjectResolver(), parse(Smp.ItemStep.newBuilder(), "{'name': 'n', 'itemStepTextBox': {}}").build());
        box._form = _form;
        EditText intText = new EditText(RuntimeEnvironment.getApplication());
        intText.addTextChangedListener(new IntTextWatcher((ItemStepTextBox) box, intText));
        intText.setText("12");
        // "12a" is refused: the text reverts to "12", and the item keeps "12".
        intText.setText("12a");
        assertEquals("12", intText.getText().toString());
        assertEquals("12", MainActivity.getItemValue("n"));

        EditText decimalText = new EditText(RuntimeEnvironment.getApplication());
        decimalText.addTextChangedListener(new DecimalTextWatcher((ItemStepTextBox) box, decimalText));
        decimalText.setText("1.5");
        // A second dot is refused, and so is the eleven-digit value below; the text and the item
        // stay "1.5".
        decimalText.setText("1.5.");
        assertEquals("1.5", decimalText.getText().toString());
        decimalText.setText("12345678901");
        assertEquals("1.5", decimalText.getText().toString());
        assertEquals("1.5", MainActivity.getItemValue("n"));
    }

    @Test
    public void compareDateReadsDayFirstDates() {
        // Dates are day first, so 01.02.2024 (1 February) comes after 02.01.2024 (2 January).
        assertTrue(TypeHelper.compareDate("01.02.2024", "02.01.2024") > 0);
        assertTrue(TypeHelper.compareDate("01.02.2024 09:30:00", "01.02.2024 10:00:00") < 0);
        // A date without a time equals the same date at 00:00:00.
        assertEquals(0, TypeHelper.compareDate("01.02.2024", "01.02.2024 00:00:00"));
        assertTrue(TypeHelper.compareDate("", "01.01.2024") < 0);
        assertTrue(TypeHelper.compareDate("01.01.2024", null) > 0);
        assertEquals(0, TypeHelper.compareDate(null, ""));
        // A value that is not a date makes the pair count as equal.
        assertEquals(0, TypeHelper.compareDate("завтра", "01.01.2024"));
    }
}
