/*
 * Builds layout and field metadata objects for a form assembled at run time, one object per call,
 * with no state kept between calls. Every query-field method goes through the private helper
 * keyed, which sets a field's id and key to the query field's alias. Two more helpers add shared
 * settings on top of that: decimal fixes a total precision of 23 digits with a scale chosen by the
 * caller, and basedata names the referenced base entity. The panel and checkbox builders take an
 * explicit key instead and set id and key to it in the same way.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.OrgField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * The layout metadata of a form built at run time: row panels, and per query field the field its
 * control type is edited with, keyed with the field's alias (the key of its property and edit).
 */
public final class FieldApUtils {

    private FieldApUtils() {
    }

    /** A flex panel laying out its items in the given direction and alignment. */
    public static FlexPanelAp createRowFlexPanelAp(String key, int grow, String direction, String alignItems,
                                                   boolean wrap) {
        // Id and key are set to the same string, as keyed does for fields, so the panel is
        // addressed by one name.
        FlexPanelAp panel = new FlexPanelAp();
        panel.setId(key);
        panel.setKey(key);
        panel.setGrow(grow);
        panel.setDirection(direction);
        panel.setAlignItems(alignItems);
        panel.setWrap(wrap);
        return panel;
    }

    /** A checkbox whose every change reaches the server at once; the style may be null. */
    public static FieldAp createCheckBoxField(String key, String name, Style style) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        // The inner field is keyed like its layout control, so the control and the field it shows
        // share one key.
        fieldAp.setField(keyed(new CheckBoxField(), key));
        // With a null style the control keeps whatever style a new FieldAp starts with.
        if (style != null) {
            fieldAp.setStyle(style);
        }
        return fieldAp;
    }

    /**
     * Long integers; unlike the decimal kinds, no precision or scale is set.
     */
    public static Field<?> customLongControlAp(WarnQueryFieldBo queryField) {
        return keyed(new BigIntField(), queryField.getFieldAlias());
    }

    /**
     * Plain numbers keep ten decimal places, so with precision 23 that leaves 13 integer digits.
     */
    public static Field<?> customNumberControlAp(WarnQueryFieldBo queryField) {
        return decimal(queryField, 10);
    }

    /**
     * Amounts keep two decimal places, leaving 21 of the 23 digits for the integer part.
     */
    public static Field<?> customAmountControlAp(WarnQueryFieldBo queryField) {
        return decimal(queryField, 2);
    }

    public static Field<?> customTimeControlAp(WarnQueryFieldBo queryField) {
        return keyed(new TimeField(), queryField.getFieldAlias());
    }

    public static Field<?> customDateControlAp(WarnQueryFieldBo queryField) {
        return keyed(new DateField(), queryField.getFieldAlias());
    }

    public static Field<?> customDateTimeControlAp(WarnQueryFieldBo queryField) {
        return keyed(new DateTimeField(), queryField.getFieldAlias());
    }

    /** Several records of the field's base data. */
    public static Field<?> customMulBaseDataControlAp(WarnQueryFieldBo queryField) {
        MulBasedataField field = keyed(new MulBasedataField(), queryField.getFieldAlias());
        field.setBaseEntityId(queryField.getBaseDataNum());
        return field;
    }

    /** Several records of the field's historical base data. */
    public static Field<?> customMulHisBaseDataControlAp(WarnQueryFieldBo queryField) {
        // Built exactly like plain base data: the same multi-select field, pointed at the query
        // field's own base data number.
        return customMulBaseDataControlAp(queryField);
    }

    /**
     * A user field always references bos_user, whatever base data number the query field carries.
     */
    public static Field<?> customUserControlAp(WarnQueryFieldBo queryField) {
        return basedata(queryField, "bos_user");
    }

    /**
     * A single reference, unlike the multi-select base data kinds, to the query field's own base
     * data.
     */
    public static Field<?> customAdminDivisionControlAp(WarnQueryFieldBo queryField) {
        return basedata(queryField, queryField.getBaseDataNum());
    }

    public static Field<?> customOrgControlAp(WarnQueryFieldBo queryField) {
        return keyed(new OrgField(), queryField.getFieldAlias());
    }

    /**
     * Same field type as createCheckBoxField, but with no layout control and no immediate-update
     * setting.
     */
    public static Field<?> customBooleanControlAp(WarnQueryFieldBo queryField) {
        return keyed(new CheckBoxField(), queryField.getFieldAlias());
    }

    public static Field<?> customTextControlAp(WarnQueryFieldBo queryField) {
        return keyed(new TextField(), queryField.getFieldAlias());
    }

    /** A drop-down where several of the field's combo items can be picked. */
    public static MulComboField customMulComboControlAp(WarnQueryFieldBo queryField) {
        MulComboField field = keyed(new MulComboField(), queryField.getFieldAlias());
        // A null combo-item list gives an empty item list, never a null one.
        List<ComboItem> items = new ArrayList<>();
        if (queryField.getComboItems() != null) {
            for (Map<String, String> item : queryField.getComboItems()) {
                // Each item's sequence is the list size before it is added, so items are numbered
                // 0, 1, 2 in input order; a map lacking name or value passes null through.
                items.add(new ComboItem(items.size(), new LocaleString(item.get("name")), item.get("value"), null));
            }
        }
        field.setItems(items);
        return field;
    }

    private static Field<?> decimal(WarnQueryFieldBo queryField, int scale) {
        DecimalField field = keyed(new DecimalField(), queryField.getFieldAlias());
        // Precision 23 is shared by every decimal kind; only the scale differs between callers.
        field.setPrecision(23);
        field.setScale(scale);
        return field;
    }

    private static Field<?> basedata(WarnQueryFieldBo queryField, String baseEntityId) {
        BasedataField field = keyed(new BasedataField(), queryField.getFieldAlias());
        field.setBaseEntityId(baseEntityId);
        return field;
    }

    /**
     * The type parameter returns the concrete field type, so callers can set type-specific
     * properties such as setBaseEntityId or setItems without a cast.
     */
    private static <F extends Field<?>> F keyed(F field, String key) {
        field.setId(key);
        field.setKey(key);
        return field;
    }
}
