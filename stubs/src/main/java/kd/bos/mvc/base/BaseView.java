/*
 * Stand-in for the platform, not the platform: a shown form. It creates the plugins its
 * definition lists and calls them in the platform's order, hands out controls, runs operations,
 * and records what the plugins ask it to show: control data, label texts, visible and enabled
 * keys, notifications, confirms, forms shown (with the child view when the form is defined), data
 * returned to the parent, its status and whether it closed. The public "user action" methods let
 * a program act on the form as a user would. When the form binds, each control it has handed out
 * binds its data. A bill with changed data asks before it closes. A control whose definition names
 * an "operation" runs it when clicked; the "close" operation closes the form, and no operation
 * runs while a field the definition marks "mustinput" is empty. Control metadata a plugin adds
 * while the form loads joins the container it names; a form with no entity saves nothing.
 */
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormDefinition;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;

public class BaseView implements IBillView {
    private static final String CLOSE_CONFIRM = "host.closeWithChanges";
    protected FormDefinition definition;
    protected FormShowParameter showParameter;
    protected BaseView parent;
    protected BaseModel model;
    private IPageCache pageCache;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Set<AbstractFormPlugin> itemClickListeners = new LinkedHashSet<>();

    private final Map<String, List<Object>> controlData = new LinkedHashMap<>();
    private final Map<String, String> texts = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<BaseView> childViews = new ArrayList<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private Object[] pendingConfirm;
    private Object returnData;
    private boolean closed;
    private boolean cancelled;
    private boolean loading;
    private OperationStatus status;
    private BillOperationStatus billStatus;

    /** Called by the host before open(). */
    public void init(FormDefinition definition, FormShowParameter showParameter, BaseView parent) {
        this.definition = definition;
        this.showParameter = showParameter;
        this.parent = parent;
        this.pageCache = new PageCache(showParameter.getPageId());
        this.status = showParameter.getStatus();
        this.billStatus = showParameter instanceof BillShowParameter
                ? ((BillShowParameter) showParameter).getBillStatus() : BillOperationStatus.ADDNEW;
    }

    /** Opens the form: the plugins are created and called in the platform's order. */
    public void open() {
        for (String className : definition.getPlugins()) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        String entity = definition.getEntity();
        MainEntityType type = entity != null ? EntityMetadataCache.getDataEntityType(entity) : bareType();
        model = new BaseModel(this, type);
        each(p -> p.initialize());
        EventObject self = new EventObject(this);
        each(p -> p.registerListener(self));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(showParameter);
        each(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            cancelled = true;
            closed = true;
            notifications.add("error: " + preOpen.getCancelMessage());
            Host.release(this);
            return;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(showParameter);
        each(p -> p.loadCustomControlMetas(metas));
        customControlMetas.addAll(metas.getItems());
        applyControlMetas(metas.getItems());
        GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(this, type);
        each(p -> p.getEntityType(entityType));
        if (entityType.getNewEntityType() != null) {
            type = entityType.getNewEntityType();
            model.setDataEntity(new DynamicObject(type));
        }
        loadData(entity, type);
        model.setDataChanged(false);
        each(p -> p.beforeBindData(self));
        for (Control control : new ArrayList<>(controls.values())) {
            control.bindData();
        }
        each(p -> p.afterBindData(self));
    }

    /** Each item {"id": container key, "items": [...]} adds its items to that container's metadata. */
    @SuppressWarnings("unchecked")
    private void applyControlMetas(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            Object children = item.get("items");
            if (item.get("id") != null && children instanceof List) {
                ((List<Object>) controlMetadata.computeIfAbsent(String.valueOf(item.get("id")), k -> new LinkedHashMap<>())
                        .computeIfAbsent("items", k -> new ArrayList<>())).addAll((List<Object>) children);
            }
        }
    }

    private MainEntityType bareType() {
        MainEntityType type = new MainEntityType(definition.getFormId());
        LongProp id = new LongProp();
        id.setName("id");
        type.getProperties().add(id);
        return type;
    }

    private void loadData(String entity, MainEntityType type) {
        Object pk = showParameter instanceof BaseShowParameter ? ((BaseShowParameter) showParameter).getPkId() : null;
        EventObject self = new EventObject(this);
        if (pk != null && entity != null) {
            Object copyParam = showParameter.getCustomParam("iscopy");
            boolean copy = Boolean.TRUE.equals(copyParam) || "true".equals(copyParam);
            if (!copy) {
                LoadDataEventArgs load = new LoadDataEventArgs(this);
                each(p -> p.loadData(load));
            }
            DynamicObject stored = Store.get().find(entity, pk);
            if (stored != null) {
                DynamicObject data = new DynamicObject(type);
                data.getValues().putAll(stored.getValues());
                if (copy) {
                    clearIds(data);
                } else {
                    data.getDataEntityState().setFromDatabase(true);
                }
                model.setDataEntity(data);
            }
            if (copy) {
                each(p -> p.afterCopyData(self));
                return;
            }
            if (status == OperationStatus.ADDNEW) {
                status = OperationStatus.EDIT;
                showParameter.setStatus(status);
            }
            if (billStatus == BillOperationStatus.ADDNEW) {
                setBillStatus(BillOperationStatus.EDIT);
            }
            each(p -> p.afterLoadData(self));
            return;
        }
        BizDataEventArgs create = new BizDataEventArgs(this);
        each(p -> p.createNewData(create));
        each(p -> p.afterCreateNewData(self));
    }

    private static void clearIds(DynamicObject data) {
        data.getValues().remove("id");
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && data.getValues().get(property.getName()) instanceof DynamicObjectCollection) {
                for (DynamicObject row : data.getDynamicObjectCollection(property.getName())) {
                    clearIds(row);
                }
            }
        }
    }

    protected void each(Consumer<AbstractFormPlugin> call) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            call.accept(plugin);
        }
    }

    static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    public FormDefinition getFormDefinition() {
        return definition;
    }

    // ---- IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control != null) {
            return (T) control;
        }
        control = pluginControl(key);
        if (control == null) {
            control = createControl(key);
        }
        if (control != null) {
            if (control.getKey() == null) {
                control.setKey(key);
            }
            if (control.getView() == null) {
                control.setView(this);
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The control the plugins give for the key in onGetControl, or null. */
    private Control pluginControl(String key) {
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        each(p -> p.onGetControl(args));
        return args.getControl();
    }

    private Control createControl(String key) {
        Class<?> controlClass = definition.getControlClass(key);
        if (controlClass != null) {
            return (Control) newInstance(controlClass.getName());
        }
        IDataEntityProperty property = model == null ? null : model.getProperty(key);
        if (property == null) {
            return null;
        }
        FieldEdit edit = property instanceof BasedataProp ? new BasedataEdit()
                : property instanceof EntryProp ? null : new TextEdit();
        if (edit == null) {
            return null;
        }
        edit.setKey(key);
        return edit;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.getView(pageId);
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        showParameter.setStatus(status);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
    }

    @Override
    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    @Override
    public void updateView() {
    }

    /**
     * Also empty here, unlike the platform, which refreshes the named control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // A form shown in the current form takes this page's place, and so its parent.
        BaseView opener = parameter.getOpenStyle().getShowType() == ShowType.InCurrentForm && parent != null
                ? parent : this;
        parameter.setParentPageId(opener.getPageId());
        if (parameter.getRootPageId().equals(parameter.getPageId())) {
            parameter.setRootPageId(showParameter.getRootPageId());
        }
        shownForms.add(parameter);
        if (FormDefinition.find(parameter.getFormId()) != null) {
            childViews.add(Host.open(parameter, opener));
        }
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        notifications.add("message: " + message);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
    }

    /**
     * Only the flag is kept and the text is dropped; the platform shows a loading mask with that
     * text.
     */
    @Override
    public void showLoading(LocaleString text) {
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    /**
     * The detail, options, confirm type and button names are dropped; only the message, listener
     * and custom value are kept for answerConfirm, while the platform shows a box built from all
     * of them.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        pendingConfirm = new Object[]{message, listener, customValue};
        notifications.add("confirm: " + message);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        if ("bill".equals(definition.getType()) && model.getDataChanged()) {
            showConfirm("检测到您有更改内容，是否不保存直接退出？", MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLOSE_CONFIRM));
            return;
        }
        release();
    }

    private void release() {
        closed = true;
        each(p -> p.pageRelease(new EventObject(this)));
        // the opener's close callback can still reach this page by its id
        if (parent != null && showParameter.getCloseCallBack() != null) {
            parent.deliverClosed(showParameter.getCloseCallBack(), returnData);
        }
        Host.release(this);
    }

    private void deliverClosed(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        IFormPlugin target = callBack.getPlugin();
        if (target == null && callBack.getClassName() != null) {
            try {
                target = (IFormPlugin) Class.forName(callBack.getClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                return;
            }
        }
        if (target != null) {
            target.closedCallBack(event);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        OperationResult result = new OperationResult();
        String empty = emptyMustInput();
        if (empty != null) {
            showTipNotification("请填写“" + empty + "”。");
            result.setSuccess(false);
            return result;
        }
        each(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        // Only save (on a form with an entity) and close do any work here; other keys just raise
        // the plugin events, unlike the platform, which runs the operation the form defines for
        // that key.
        if ("save".equals(operateKey) && definition.getEntity() != null) {
            save(operate, result);
        } else if ("close".equals(operateKey)) {
            close();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        each(p -> p.afterDoOperation(after));
        return result;
    }

    /** The name of the first field the definition marks "mustinput" that is empty, or null. */
    private String emptyMustInput() {
        for (String key : definition.getMustInputFields()) {
            Object value = model.getValue(key);
            value = value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
            if (value == null || value.toString().trim().isEmpty()) {
                return model.getProperty(key).getDisplayName().getLocaleValue();
            }
        }
        return null;
    }

    /** The save operation's work: its operation plugins run around storing the record. */
    private void save(FormOperate operate, OperationResult result) {
        try {
            List<AbstractOperationServicePlugIn> opPlugins = new ArrayList<>();
            for (String className : definition.getOperationPlugins("save")) {
                AbstractOperationServicePlugIn opPlugin = (AbstractOperationServicePlugIn) newInstance(className);
                opPlugin.setOption(operate.getOption());
                opPlugins.add(opPlugin);
            }
            DynamicObject[] data = {model.getDataEntity()};
            for (AbstractOperationServicePlugIn opPlugin : opPlugins) {
                opPlugin.beginOperationTransaction(new BeginOperationTransactionArgs("save", data));
            }
            Store.get().save(data[0]);
            for (AbstractOperationServicePlugIn opPlugin : opPlugins) {
                opPlugin.endOperationTransaction(new EndOperationTransactionArgs("save", data));
            }
            result.getSuccessPkIds().add(data[0].getPkValue());
            if (showParameter instanceof BaseShowParameter) {
                ((BaseShowParameter) showParameter).setPkId(data[0].getPkValue());
            }
            if (status == OperationStatus.ADDNEW) {
                setStatus(OperationStatus.EDIT);
            }
            if (billStatus == BillOperationStatus.ADDNEW) {
                billStatus = BillOperationStatus.EDIT;
            }
            model.setDataChanged(false);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            showErrorNotification(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void addCustomControls(String... keys) {
    }

    /**
     * Registers the controls and those they hold under their keys; a key the view already handed
     * out keeps that control (plugins may have hooked it), and one a plugin gives in onGetControl
     * takes the place of the built control.
     */
    @Override
    public void createControlIndex(List<Control> list) {
        for (Control control : list) {
            control.setView(this);
            if (!controls.containsKey(control.getKey())) {
                Control given = pluginControl(control.getKey());
                controls.put(control.getKey(), given != null ? given : control);
            }
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    /**
     * An empty body here; on the platform this sends the other view's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (action, param) -> clientActions.add(new Object[]{action, param});
        }
        return null;
    }

    // ---- called by the stand-in's controls and model

    public void addItemClickListener(AbstractFormPlugin plugin, String... keys) {
        // The keys are ignored, so the plugin hears item clicks of every toolbar, whereas on the
        // platform a listener hears only the toolbars it is added to.
        itemClickListeners.add(plugin);
    }

    public void addControlData(String key, Object data) {
        controlData.computeIfAbsent(key, k -> new ArrayList<>()).add(data);
    }

    public void setText(String key, String text) {
        texts.put(key, text);
    }

    public void fireBeforePropertyChanged(IDataEntityProperty property, int row, DynamicObject holder, Object oldValue, Object newValue) {
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, holder, oldValue, newValue)});
        each(p -> p.beforePropertyChanged(args));
    }

    public void firePropertyChanged(IDataEntityProperty property, int row, DynamicObject holder, Object oldValue, Object newValue) {
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, holder, oldValue, newValue)});
        each(p -> p.propertyChanged(args));
    }

    // ---- user actions

    /** A user clicks the control (a button, a label...). */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + definition.getFormId());
        }
        control.click();
        String operation = definition.hasControl(key) ? definition.getControlSpec(key).getString("operation") : null;
        if (operation != null) {
            invokeOperation(operation);
        }
    }

    /** A user clicks a toolbar item; unless a plugin cancels, its operation runs, then itemClick. */
    public OperationResult itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (AbstractFormPlugin plugin : new ArrayList<>(itemClickListeners)) {
            plugin.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = operationKey == null || operationKey.isEmpty() ? null : invokeOperation(operationKey);
        ItemClickEvent click = new ItemClickEvent(this, itemKey, operationKey);
        for (AbstractFormPlugin plugin : new ArrayList<>(itemClickListeners)) {
            plugin.itemClick(click);
        }
        return result;
    }

    /** A user types or picks a value; the plugins hear the change. */
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        model.setValue(key, value, row);
    }

    /** A custom control sends an event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        each(p -> p.customEvent(args));
    }

    /** A user opens the picker (F7) of a base-data field; returns what the picker is shown with. */
    public ListShowParameter openF7(String fieldKey, int row) {
        return ((BasedataEdit) getControl(fieldKey)).openF7(row);
    }

    /** The client's timer ticks the progress bar once (while it is started). */
    public void tick(String key) {
        ((ProgressBar) getControl(key)).tick();
    }

    /** A user answers the open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        Object[] confirm = pendingConfirm;
        pendingConfirm = null;
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[1];
        if (CLOSE_CONFIRM.equals(listener.getCallBackId())) {
            if (result == MessageBoxResult.Yes) {
                release();
            }
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, (String) confirm[2]);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            each(p -> p.confirmCallBack(event));
        }
    }

    /**
     * A form this view showed, and that has no definition here, closes and returns data (for an
     * F7 picker: the selected rows). Its close callback gets the data; an F7 without one sets the
     * picked value on its field.
     */
    public void closeChild(String formId, Object data) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter parameter = shownForms.get(i);
            if (!parameter.getFormId().equals(formId)) {
                continue;
            }
            if (parameter.getCloseCallBack() != null) {
                deliverClosed(parameter.getCloseCallBack(), data);
            } else if (parameter.getCustomParam("f7FieldKey") != null && data instanceof List && !((List<?>) data).isEmpty()) {
                Object first = ((List<?>) data).get(0);
                Object pk = first instanceof kd.bos.entity.datamodel.ListSelectedRow
                        ? ((kd.bos.entity.datamodel.ListSelectedRow) first).getPrimaryKeyValue() : first;
                model.setValue(parameter.getCustomParam("f7FieldKey"), pk);
            }
            return;
        }
        throw new IllegalArgumentException(formId + " was not shown by " + definition.getFormId());
    }

    // ---- what the view shows

    public List<Object> getControlData(String key) {
        return controlData.getOrDefault(key, new ArrayList<>());
    }

    public Object getLastControlData(String key) {
        List<Object> data = getControlData(key);
        return data.isEmpty() ? null : data.get(data.size() - 1);
    }

    public String getText(String key) {
        return texts.get(key);
    }

    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    /** The open confirm box's message, or null. */
    public String getPendingConfirm() {
        return pendingConfirm == null ? null : (String) pendingConfirm[0];
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The last form shown with this id, or null. */
    public FormShowParameter getShownForm(String formId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            if (shownForms.get(i).getFormId().equals(formId)) {
                return shownForms.get(i);
            }
        }
        return null;
    }

    /** The view of the last form shown with this id, or null. */
    public BaseView getChildView(String formId) {
        for (int i = childViews.size() - 1; i >= 0; i--) {
            if (childViews.get(i).getFormShowParameter().getFormId().equals(formId)) {
                return childViews.get(i);
            }
        }
        return null;
    }

    public List<Object[]> getClientActions() {
        return clientActions;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Whether a plugin refused to open the form. */
    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public String toString() {
        return definition.getFormId() + " " + getPageId() + " notifications=" + notifications
                + " texts=" + texts + " visible=" + visible + " shown="
                + Arrays.toString(shownForms.stream().map(FormShowParameter::getFormId).toArray());
    }
}
