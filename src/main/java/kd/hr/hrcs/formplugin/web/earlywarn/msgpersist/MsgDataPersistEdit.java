/*
 * Builds a read-only bill view of one stored warning message whose detail grid, "showentity", gets
 * its columns at runtime. The columns come from a JSON array of MsgDataHeadFieldBo that
 * getMsgDataHeadFields returns for the bill's primary key. One pass of that list builds the
 * data-model properties (registerEntityType, called from getEntityType), and another builds the
 * layout controls (createEntryAp and createEntryFieldAp). Each column's property name and control
 * key both come from getFieldAliasWithDot, so the two passes line up. On open, preOpenForm first
 * turns away users who are not receivers of the message. The grid is then supplied by key through
 * loadCustomControlMetas, onGetControl and beforeBindData, and afterBindData fills the labels and
 * locks the view.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.warn.MsgDataHeadFieldBo;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;
import kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control.GridBooleanProp;
import kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control.MsgShowEntryGrid;

/**
 * Form plugin for the message bill. MSG_PERSIST_HELPER and getMsgDataHeadFields are inherited
 * members, not declared here. Every handler catches and logs its own exceptions, so a failure
 * skips only that step and leaves the form open. preOpenForm is the exception: a failure there
 * cancels the open.
 */
public class MsgDataPersistEdit extends HRDataBaseEdit implements MsgPersistConstants {

    /**
     * Each handler logs under a tag of the form "<method>_error_", so a log entry shows which
     * lifecycle step failed.
     */
    private static final Log LOGGER = LogFactory.getLog(MsgDataPersistEdit.class);

    /**
     * 动态显示的分录
     */
    private static final String CONTROL_SHOW_ENTITY_FLEX = "showentityflex";


    /**
     * Registers "showentity" as a custom control. onGetControl below answers for that same key
     * with a grid built at runtime.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void initialize() {
        try {
            super.initialize();
            IFormView view = getView();
            view.addCustomControls(new String[]{"showentity"});
        } catch (Exception e) {
            LOGGER.error("initialize_error_", e);
        }
    }

    /**
     * Sets the caption from the form config's localized caption, then checks access for bill opens
     * only. Opens with any other show parameter skip the receiver check.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        try {
            super.preOpenForm(args);
            FormShowParameter showParameter = args.getFormShowParameter();
            showParameter.setCaption(showParameter.getFormConfig().getCaption().getLocaleValue());
            if (showParameter instanceof BillShowParameter) {
                Object pkId = ((BillShowParameter) showParameter).getPkId();
                // Loads the receiver ids of this message by its primary key. If pkId is null,
                // String.valueOf gives "null", parseLong throws, and the catch block below cancels
                // the open.
                DynamicObject[] persistObjs = MSG_PERSIST_HELPER.queryOriginalArray("receiverentry.receiverid",
                        new QFilter[]{new QFilter("id", "=", Long.parseLong(String.valueOf(pkId)))});
                boolean isReceiver = false;
                long currUserId = RequestContext.get().getCurrUserId();
                // Scans every returned row for the current user id and stops at the first match.
                // If no rows come back, isReceiver stays false and the open is cancelled.
                for (DynamicObject persistObj : persistObjs) {
                    long receiverId = persistObj.getLong("receiverentry.receiverid");
                    if (currUserId == receiverId) {
                        isReceiver = true;
                        break;
                    }
                }
                if (!isReceiver){
                    args.setCancelMessage(ResManager.loadKDString("禁止打开页面", "MsgDataPersistEdit_0", "hrmp-hrcs-warn-formplugin"));
                    args.setCancel(true);
                }
            }
        } catch (Exception e) {
            LOGGER.error("preOpenForm_error_", e);
            // On any failure the bill open is refused rather than allowed, using the same message
            // as a failed receiver check.
            if (args.getFormShowParameter() instanceof BillShowParameter) {
                args.setCancelMessage(ResManager.loadKDString("禁止打开页面", "MsgDataPersistEdit_0", "hrmp-hrcs-warn-formplugin"));
                args.setCancel(true);
            }
        }

    }

    /**
     * Builds the dynamic layout again and moves its child controls into the MsgShowEntryGrid that
     * the view holds for "showentity". It then places that grid inside the "showentityflex"
     * container declared in loadCustomControlMetas. The cast to BillShowParameter fails for
     * non-bill opens, and the exception is only logged.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforeBindData(EventObject e) {
        try {
            super.beforeBindData(e);
            IFormView view = getView();
            FormShowParameter showParameter = view.getFormShowParameter();
            EntryAp entryAp = createEntryAp((BillShowParameter)showParameter);
            Container control = view.getControl(CONTROL_SHOW_ENTITY_FLEX);
            MsgShowEntryGrid msgShowEntryGrid = view.getControl("showentity");

            Container container = entryAp.buildRuntimeControl();
            List<Control> items = container.getItems();
            // Each child control is bound to this view before it is added, so the columns act
            // within the current form.
            for (Control item : items) {
                item.setView(view);
                msgShowEntryGrid.getItems().add(item);
            }
            control.getItems().add(msgShowEntryGrid);
        } catch (Exception exception) {
            LOGGER.error("beforeBindData_error_", exception);
        }
    }

    /**
     * Puts the MODEL_BOSENTRYSERVERFILTERSORT flag into the model context after the base load has
     * run, so the flag is on the model once data is present.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void loadData(LoadDataEventArgs e) {
        try {
            super.loadData(e);
            getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
        } catch (Exception exception) {
            LOGGER.error("loadData_error_", exception);
        }
    }

    /**
     * Clears the model's changed flag before closing. The dynamic grid and all its columns are
     * dbIgnore and the view is locked to VIEW status, so closing is never treated as leaving edits
     * behind.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        try {
            super.beforeClosed(e);
            IDataModel model = getModel();
            model.setDataChanged(false);
        } catch (Exception exception) {
            LOGGER.error("beforeClosed_error_", exception);
        }

    }

    /**
     * Sends client metadata for the flex container. This is one map with id "showentityflex" whose
     * single item is the control map of the same layout that createEntryAp builds. The id must
     * match CONTROL_SHOW_ENTITY_FLEX, because beforeBindData looks the container up by that key.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        try {
            super.loadCustomControlMetas(args);
            Map<String, Object> flexMeta = Maps.newHashMapWithExpectedSize(2);
            BillShowParameter showParameter = (BillShowParameter) args.getSource();
            EntryAp entryAp = createEntryAp(showParameter);

            List<Map<String, Object>> itemsValue = Lists.newArrayListWithExpectedSize(1);
            itemsValue.add(entryAp.createControl());
            flexMeta.put("id", CONTROL_SHOW_ENTITY_FLEX);
            flexMeta.put("items", itemsValue);
            args.getItems().add(flexMeta);
        } catch (Exception e) {
            LOGGER.error("loadCustomControlMetas_error_", e);
        }
    }

    /**
     * Copies the message title, main text and ending into their labels, then decides what is
     * visible. Last of all, it forces both the form status and the bill status to VIEW.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            String msgTitle = this.getModel().getDataEntity().getString("msgtitle");
            String msgMain = this.getModel().getDataEntity().getString("msgmain");
            String msgEnd = this.getModel().getDataEntity().getString("msgend");
            Label msgTitleLabel = this.getControl("msgtitlelabel");
            Label msgMainLabel = this.getControl("msgmainlabel");
            Label msgEndLabel = this.getControl("msgendlabel");
            msgTitleLabel.setText(msgTitle);
            msgMainLabel.setText(msgMain);
            msgEndLabel.setText(msgEnd);
            MsgShowEntryGrid entry = this.getView().getControl("showentity");
            EntryData entryData = entry.getEntryData();
            Map<String, Object> data = entryData.getData();
            Object rowcount = data.get("rowcount");
            // Hides the grid when the grid data has no "rowcount" entry or its text form is "0".
            // For example, an Integer 0 or the string "0" both give "0" and hide it.
            if (rowcount==null||"0".equals(String.valueOf(rowcount))){
                getView().setVisible(false,new String[]{"showentity"});
            }
            FormShowParameter parameter = getView().getFormShowParameter();
            Object param = parameter.getCustomParam("chanelmsg");
            // String.valueOf turns a Boolean true or the string "true" into "true", so either
            // hides the close button. A missing parameter gives "null", and the button stays
            // visible.
            if ("true".equals(String.valueOf(param))){
                getView().setVisible(false, new String[]{"bar_close"});
            }
            getView().setStatus(OperationStatus.VIEW);
            ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
        } catch (Exception exception) {
            LOGGER.error("afterBindData_error_", exception);
        }
    }

    /**
     * Works on a clone of the original entity type, so the runtime "showentity" entry is added
     * only to the copy. If registration throws, no new type is set, and the form keeps the
     * original type without the grid.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType originalEntityType = e.getOriginalEntityType();
            MainEntityType newMainType = (MainEntityType) originalEntityType.clone();
            this.registerEntityType(newMainType);
            e.setNewEntityType(newMainType);
        } catch (Exception exception) {
            LOGGER.error("getEntityType_error_", exception);
        }
    }

    /**
     * Answers only for the "showentity" key; for other keys the argument's control is left as it
     * was. Builds the runtime grid from the same layout as createEntryAp, binds its columns to
     * this view, and then wraps it in a MsgShowEntryGrid.
     */
    @ExcludeFromJacocoGeneratedReport
    public void onGetControl(OnGetControlArgs args) {
        try {
            String key = args.getKey();
            IFormView source = (IFormView) args.getSource();
            if ("showentity".equals(key)) {
                EntryAp entryAp = createEntryAp((BillShowParameter)source.getFormShowParameter());
                EntryGrid grid = (EntryGrid) entryAp.buildRuntimeControl();
                List<Control> items = grid.getItems();
                for (Control item : items) {
                    item.setView(this.getView());
                }
                EntryGrid entryGrid = newEntryGrid(grid);
                entryGrid.setEntryKey(args.getKey());
                args.setControl(entryGrid);
            }

        } catch (Exception exception) {
            LOGGER.error("onGetControl_error_", exception);
        }
    }

    /**
     * Builds the layout for the dynamic grid. Its id and key "showentity" must equal the EntryProp
     * name set in registerEntityType. Data columns appear in JSON order, and the seq column is
     * appended after them.
     */
    @ExcludeFromJacocoGeneratedReport
    private EntryAp createEntryAp(BillShowParameter showParameter) {
        EntryAp entryAp = new EntryAp();
        entryAp.setId("showentity");
        entryAp.setKey("showentity");
        entryAp.setShowSeq(true);
        //设置entryEntity的数据
        Object msgId = showParameter.getPkId();
        String msgDataHeadFields = getMsgDataHeadFields(this.getView(), msgId);
        // The null check covers parseArray returning null. With a null or empty list, the grid has
        // only the seq column.
        List<MsgDataHeadFieldBo> msgDataHeadFieldBos = JSONArray.parseArray(msgDataHeadFields, MsgDataHeadFieldBo.class);
        if (msgDataHeadFieldBos != null && !msgDataHeadFieldBos.isEmpty()) {
            for (MsgDataHeadFieldBo msgDataHeadFieldBo : msgDataHeadFieldBos) {
                entryAp.getItems().add(createEntryFieldAp(msgDataHeadFieldBo));
            }
        }

        // Pages hold 10 rows, so 25 result rows show as 3 pages. newEntryGrid repeats the same
        // paging on the runtime grid.
        entryAp.setSplitPage(true);
        entryAp.setPageRow(10);
        entryAp.setPageType("nicety");
        entryAp.setHeight(new LocaleString("100%"));

        EntryEntity entry = new EntryEntity();
        entry.setKey(entryAp.getKey());
        entry.setId(entryAp.getId());
        entry.setName(new LocaleString(entryAp.getKey()));
        // Zero default rows means a message with no data shows an empty grid, not a blank row.
        entry.setDefaultRows(0);
        entryAp.setEntry(entry);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId("seq");
        fieldAp.setKey(fieldAp.getId());
        IntegerField seqField = new IntegerField();
        seqField.setKey(fieldAp.getId());
        seqField.setId(fieldAp.getId());
        fieldAp.setField(seqField);
        entryAp.getItems().add(fieldAp);
        return entryAp;
    }

    @ExcludeFromJacocoGeneratedReport
    private void registerEntityType(MainEntityType newMainType) {
        DataEntityPropertyCollection propertyCollection = newMainType.getProperties();
        EntryProp entryPropNew = new EntryProp();
        entryPropNew.setName("showentity");
        entryPropNew.setDbIgnore(true);
        entryPropNew.setDefaultRows(0);
        EntryType itemType = new EntryType();
        itemType.setName(entryPropNew.getName());
        itemType.setExtendName(entryPropNew.getName());
        entryPropNew.setItemType(itemType);
        //设置entryEntity的数据
        Object msgId = ((BillShowParameter) getView().getFormShowParameter()).getPkId();
        String msgDataHeadFields = getMsgDataHeadFields(this.getView(), msgId);
        List<MsgDataHeadFieldBo> msgDataHeadFieldBos = JSONArray.parseArray(msgDataHeadFields, MsgDataHeadFieldBo.class);

        DataEntityPropertyCollection itemPropertyCollection = entryPropNew.getDynamicCollectionItemPropertyType().getProperties();
        if (msgDataHeadFieldBos != null && !msgDataHeadFieldBos.isEmpty()) {
            for (MsgDataHeadFieldBo msgDataHeadFieldBo : msgDataHeadFieldBos) {
                FieldProp fieldProp = null;
                if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(msgDataHeadFieldBo.getDataType())) {
                    fieldProp = new GridBooleanProp();
                } else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(msgDataHeadFieldBo.getDataType())) {
                    String controlType = msgDataHeadFieldBo.getControlType();
                    if (FieldControlType.DATE_TIME.getValue().equals(controlType)) {
                        fieldProp = new DateTimeProp();
                    } else if (FieldControlType.DATE.getValue().equals(controlType)) {
                        fieldProp = new DateProp();
                    } else {
                        fieldProp = new DateTimeProp();
                    }
                } else if(DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(msgDataHeadFieldBo.getDataType())){
                    fieldProp = new DecimalProp();
                }else if(DataTypeEnum.LONG.getDataTypeKey().equals(msgDataHeadFieldBo.getDataType())){
                    fieldProp = new BigIntProp();
                }else if(DataTypeEnum.INTEGER.getDataTypeKey().equals(msgDataHeadFieldBo.getDataType())){
                    // INTEGER columns stay IntegerProp here, even when createEntryFieldAp shows
                    // them as a TimeField.
                    fieldProp = new IntegerProp();
                } else {
                    String controlType = msgDataHeadFieldBo.getControlType();
                    if (FieldControlType.COMBO.getValue().equals(controlType)){
                        fieldProp = new ComboProp();
                        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(msgDataHeadFieldBo.getEntityNumber());
                        // Copies the combo items from the named field of the source entity. If the
                        // field is missing, the combo gets no items but still uses the combo
                        // filter type. If the field exists but is not a ComboProp, the cast
                        // throws, and getEntityType logs the error without setting the new type.
                        ComboProp property = (ComboProp) dataEntityType.getProperty(msgDataHeadFieldBo.getFieldPath());
                        if (property != null){
                            List<ValueMapItem> comboItems = property.getComboItems();
                            List<ValueMapItem> newComboItems = Lists.newArrayListWithExpectedSize(comboItems.size());
                            for (ValueMapItem comboItem : comboItems) {
                                // Each copied item's value argument is its current-locale name
                                // text. For example, a source item with value "1" and name
                                // "Active" becomes an item whose value is "Active".
                                newComboItems.add(new ValueMapItem(comboItem.getImageKey(), comboItem.getName().getLocaleValue(), comboItem.getName()));
                            }
                            ((ComboProp)fieldProp).setComboItems(newComboItems);
                        }
                        fieldProp.setFilterControlType("combo");
                    } else {
                        fieldProp = new TextProp();
                    }

                }
                // Every column is dbIgnore, so it is never read from or written to the database.
                // Its name is the dotted alias, which must equal the key that createEntryFieldAp
                // gives the matching control.
                fieldProp.setDbIgnore(true);
                fieldProp.setDisplayName(new LocaleString(msgDataHeadFieldBo.getFieldName()));
                fieldProp.setName(msgDataHeadFieldBo.getFieldAliasWithDot());
                itemPropertyCollection.add(fieldProp);
            }
        }

        // The seq property matches the "seq" field that createEntryAp appends last to the layout.
        IntegerProp seqField = new IntegerProp();
        seqField.setName("seq");
        seqField.setDbIgnore(true);
        itemPropertyCollection.add(seqField);
        // The entry is added to the type only after its item type holds all its columns.
        propertyCollection.add(entryPropNew);
    }

    /**
     * Wraps the built grid's children, keys and model in a MsgShowEntryGrid bound to this plugin's
     * view. It repeats the 10-row paging set in createEntryAp.
     */
    @ExcludeFromJacocoGeneratedReport
    private EntryGrid newEntryGrid(EntryGrid grid) {
        MsgShowEntryGrid entryGrid = new MsgShowEntryGrid();
        List<Control> items = grid.getItems();
        entryGrid.getItems().addAll(items);
        entryGrid.setKey(grid.getKey());
        entryGrid.setEntryKey(grid.getEntryKey());
        entryGrid.setModel(grid.getModel());
        entryGrid.setView(getView());
        entryGrid.setSplitPage(true);
        entryGrid.setPageRow(10);
        return entryGrid;
    }

    /**
     * Builds one grid column for a head field: a fixed 100px width, caption from getFieldName, and
     * id and key from the dotted alias. The field class follows the same data-type choices as
     * registerEntityType.
     */
    @ExcludeFromJacocoGeneratedReport
    private EntryFieldAp createEntryFieldAp(MsgDataHeadFieldBo msgDataHeadFieldBo) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId(msgDataHeadFieldBo.getFieldAliasWithDot());
        entryFieldAp.setKey(msgDataHeadFieldBo.getFieldAliasWithDot());
        entryFieldAp.setWidth(new LocaleString("100px"));
        entryFieldAp.setName(new LocaleString(msgDataHeadFieldBo.getFieldName()));

        Field<? extends DynamicProperty> f = null;
        if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(msgDataHeadFieldBo.getDataType())) {
            // Check boxes use show style 2.
            f = new CheckBoxField();
            ((CheckBoxField) f).setShowStyle(2);
        } else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(msgDataHeadFieldBo.getDataType())) {
            String controlType = msgDataHeadFieldBo.getControlType();
            if (FieldControlType.DATE_TIME.getValue().equals(controlType)) {
                f = new DateTimeField();
            } else if (FieldControlType.DATE.getValue().equals(controlType)) {
                f = new DateField();
            } else {
                f = new DateTimeField();
            }
            // The date mask is applied to both date and date-time columns.
            entryFieldAp.setMask(msgDataHeadFieldBo.getDateShowFormatMask());
        } else if(DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(msgDataHeadFieldBo.getDataType())){
            // Precision, scale and zero display come straight from the head field.
            f = new DecimalField();
            ((DecimalField) f).setPrecision(msgDataHeadFieldBo.getPrecision());
            ((DecimalField) f).setScale(msgDataHeadFieldBo.getScale());
            ((DecimalField) f).setZeroShow(msgDataHeadFieldBo.isZeroShow());
        }else if(DataTypeEnum.LONG.getDataTypeKey().equals(msgDataHeadFieldBo.getDataType())){
            f = new BigIntField();
        }else if(DataTypeEnum.INTEGER.getDataTypeKey().equals(msgDataHeadFieldBo.getDataType())){
            // INTEGER columns with the TIME control type show as a TimeField with the date mask;
            // all other INTEGER columns show as an IntegerField.
            if (FieldControlType.TIME.getValue().equals(msgDataHeadFieldBo.getControlType())) {
                entryFieldAp.setMask(msgDataHeadFieldBo.getDateShowFormatMask());
                f = new TimeField();
            }else {
                f = new IntegerField();
            }
        }else {
            String controlType = msgDataHeadFieldBo.getControlType();
            if (FieldControlType.COMBO.getValue().equals(controlType)){
                f = new ComboField();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(msgDataHeadFieldBo.getEntityNumber());
                // If the source field is missing, the ComboField is left without items. If the
                // field is not a ComboProp, the cast throws and the calling handler logs the
                // error.
                ComboProp property = (ComboProp) dataEntityType.getProperty(msgDataHeadFieldBo.getFieldPath());
                if (property != null){
                    List<ValueMapItem> comboItems = property.getComboItems();
                    List<ComboItem> comboItemList = Lists.newArrayListWithExpectedSize(comboItems.size());
                    // Item sequence numbers follow the source order from 0, so the third source
                    // item gets 2. Captions are kept in the same way as the properties built in
                    // registerEntityType.
                    for (int i = 0; i < comboItems.size(); i++) {
                        ValueMapItem comboItem = comboItems.get(i);
                        comboItemList.add(new ComboItem(i, comboItem.getName(), comboItem.getName().getLocaleValue(), comboItem.getImageKey()));
                    }

                    ((ComboField)f).setItems(comboItemList);
                }
            } else {
                f = new TextField();
            }
        }
        // The field's id and key repeat the control's alias, so the column, its field and its
        // entry property all share one name.
        f.setId(msgDataHeadFieldBo.getFieldAliasWithDot());
        f.setKey(msgDataHeadFieldBo.getFieldAliasWithDot());
        entryFieldAp.setField(f);
        return entryFieldAp;
    }


}
