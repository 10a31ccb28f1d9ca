package ru.norrezo.wmsmobile.ManagedForms;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.norrezo.wmsmobile.ManagedForms.Common.FontStyle;
import ru.norrezo.wmsmobile.common.FontUtil;
import ru.norrezo.wmsmobile.communication.Smp;

/**
 * Base of all form items: name, value, template flag, attributes and owning form, plus shared
 * layout and font helpers.
 */
public abstract class ItemStep implements IItemStep {
    ItemAttributes _attributes;
    OperationForm _form;
    private String _name;
    private String _itemValue;
    private boolean _isTemplate;

    public String text;

    public void clear() {
        _attributes = null;
        _form = null;
        _isTemplate = false;
        _name = "";
        _itemValue = "";
    }

    public boolean getIsTemplate() {
        return _isTemplate;
    }

    public String getName() {
        return _name;
    }

    public boolean hasAttributes() {
        return _attributes != null;
    }

    public ItemAttributes getAttributes() {
        return _attributes;
    }

    public String getItemValue() {
        return _itemValue;
    }

    public boolean hasForm() {
        return _form != null;
    }

    public OperationForm getForm() {
        return _form;
    }

    /**
     * Dispatches to the static factory with a fresh resolver; the returned step is a new object,
     * not this one.
     */
    public ItemStep fromSmp(Smp.ItemStep itemStep) {
        return fromSmp(new ProxyObjectResolver(), itemStep);
    }

    /**
     * Fills the fields common to every item type; fields absent from the message keep their
     * previous values.
     */
    public ItemStep baseFromSmp(ProxyObjectResolver resolver, Smp.ItemStep itemStep) {
        if(itemStep.hasIsTemplate())
            _isTemplate = itemStep.getIsTemplate();

        if(itemStep.hasName())
            _name = itemStep.getName();
        if(itemStep.hasAttributes())
            _attributes = new ItemAttributes().fromSmp(itemStep.getAttributes());
        if(itemStep.hasItemValue())
            _itemValue = itemStep.getItemValue();
        if(itemStep.hasForm())
            _form = resolver.ResolveOperationForm(itemStep.getForm());


        return this;
    }

    /**
     * Конструктор ItemStep из SMP
     *
     * @param resolver прокси классов
     * @param itemStep бинарные данные
     * @return this
     */
    public static ItemStep fromSmp(ProxyObjectResolver resolver, Smp.ItemStep itemStep) {
        // If several subtype messages are present, the last matching branch wins; if none is
        // present the item type is unknown and null is returned, which callers skip.
        ItemStep step = null;
        if (itemStep.hasItemStepComboBox()) {
            step = new ItemStepComboBox().fromSmp(resolver, itemStep.getItemStepComboBox());
        }
        if (itemStep.hasItemStepDateTimeBox()) {
            step = new ItemStepDateTimeBox().fromSmp(resolver, itemStep.getItemStepDateTimeBox());
        }
        if (itemStep.hasItemStepLabel()) {
            step = new ItemStepLabel().fromSmp(resolver, itemStep.getItemStepLabel());
        }
        if (itemStep.hasItemStepLine()) {
            step = new ItemStepLine().fromSmp(resolver, itemStep.getItemStepLine());
        }
        if (itemStep.hasItemStepTable()) {
            step = new ItemStepTable().fromSmp(resolver, itemStep.getItemStepTable());
        }
        if (itemStep.hasItemStepTextBox()) {
            step = new ItemStepTextBox().fromSmp(resolver, itemStep.getItemStepTextBox());
        }
        if (itemStep.hasItemStepButton()) {
            step = new ItemStepButton().fromSmp(resolver, itemStep.getItemStepButton());
        }
        if(itemStep.hasItemStepImage()){
            step = new ItemStepImage().fromSmp(resolver, itemStep.getItemStepImage());
        }
        if (step == null)
            return null;

        // Runs after the subtype's fromSmp, because each subtype's fromSmp calls clear(), which
        // would wipe these base fields.
        step.baseFromSmp(resolver, itemStep);

        return step;
    }

    /**
     * Конструктор ItemStep из SMP
     *
     * @param resolver прокси классов
     * @param itemStep бинарные данные
     * @return this
     */
    public static IItemStep fromSmp(ProxyObjectResolver resolver, Smp.IItemStep itemStep) {
        // Returns null when the wrapper carries no ItemStep or one of an unknown type, so callers
        // must check the result.
        if (itemStep.hasItemStep()) {
            return fromSmp(resolver, itemStep.getItemStep());
        }
        return null;
    }

    /**
     * Вычисление высоты, необходимой для отображения текста
     *
     * @return высота текста
     */
    private int measureText(Context context, int width) {
        // Measures in a throwaway TextView using the same font as the real control, so auto height
        // matches what will be drawn.
        TextView textView = new TextView(context);
        textView.setText(text);
        setFont(textView);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);

        return textView.getMeasuredHeight();
    }

    /**
     * @param control компонент к которомы ппрменяем
     * @param leftMargin отступ
     * @param topMargin  отстур
     * @return RelativeLayout.LayoutParams
     */
    protected RelativeLayout.LayoutParams getLayoutParams(View control, int leftMargin, int topMargin) {
        return getLayoutParams(control, leftMargin, topMargin, false);
    }

    /**
     * @param control    компонент к которомы ппрменяем
     * @param leftMargin отступ
     * @param topMargin  отстур
     * @return RelativeLayout.LayoutParams
     */
    protected RelativeLayout.LayoutParams getLayoutParams(View control, int leftMargin, int topMargin, boolean height_include_pad) {
        // A zero leftMargin means the caller gave none, so the item's own X is used; a nonzero Y
        // in the attributes always overrides the caller's topMargin.
        if (leftMargin == 0)
            leftMargin = _attributes.getPointX();
        if (_attributes.getPointY() != 0)
            topMargin = _attributes.getPointY();

        int mWidth; // вычисление ширины
        // Example: width 200 at left 10 gives 200-10-3 = 187 with auto width, or 200-6 = 194
        // without.
        if (_attributes.getIsAutoWidth()) // отступы для авторастягивания по ширине
             mWidth = _attributes.getWidth() - leftMargin - 3;
        else
            mWidth = _attributes.getWidth() - 6;

        int mHeight; // вычисление высоты
        // Auto height requires text to be set first, since measureText measures the text field.
        mHeight = _attributes.getIsAutoHeight() ? measureText(control.getContext(), mWidth) : _attributes.getHeight();

        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(mWidth, mHeight);

        mLayoutParams.leftMargin = leftMargin;
        mLayoutParams.topMargin = topMargin;
        return mLayoutParams;
    }


    /**
     * Возвращает код  выравнивания
     * для LEFT, RIGHT, CENTER
     * @return код выравнивания
     */
    protected int getTextGravity() {
        // Codes other than 1, 2 and 4 leave horizontal gravity unset; the result is always
        // top-aligned.
        int mGravity = Gravity.NO_GRAVITY;

        switch (_attributes.getTextAlignCode()){
            case 1: // TopLeft = 1,
                mGravity = Gravity.LEFT;
                break;
            case 2: // TopCenter = 2,
                mGravity = Gravity.CENTER;
                break;
            case 4: // TopRight = 4,
                mGravity = Gravity.RIGHT;
                break;
        }


        mGravity |= Gravity.TOP;

        return mGravity;
    }


    /**
     * Возвращает коды
     *
     * @param textAlign - выравнивания
     * @return - код выравнивания
     */
    protected int getTextGravity(String textAlign) {
        int mGravity = Gravity.NO_GRAVITY;

        // Any value other than TopCenter and TopRight, including TopLeft, ends up left-aligned.
        if (textAlign.equals("TopCenter"))
            mGravity = Gravity.CENTER;
        else
            mGravity = Gravity.LEFT; // Avoiding separate checks if ("TopLeft")

        if (textAlign.equals("TopRight"))
            mGravity = Gravity.RIGHT;

        mGravity |= Gravity.TOP;

        return mGravity;
    }

    /**
     * Установка форматирования
     *
     * @param textView элемент, к которому применяется шрифт
     */
    public void setFont(TextView textView) {

        FontStyle fs = new FontStyle(_attributes.getFontStyleCode());

        String fontName = _attributes.getFontName();
        float fontSize = _attributes.getFontSize();

        // The platform Typeface is used only when FontUtil returns nothing for this name and
        // style.
        Typeface typeface = FontUtil.getTypeface(fontName, fs.getStyle(), null);
        if (typeface == null)
            typeface = Typeface.create(fontName, fs.getStyle());

        textView.setTypeface(typeface);
        // Size is taken in dip, so text scales with screen density but not with the user's font
        // scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        if (fs.isUnderline)
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (fs.isStrikeout)
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

    }

}
