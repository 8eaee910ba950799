/*
 * The scheme form's own edit plugin. Its button btnpoketest opens the walk-through confirm dialog
 * hrcs_warnpoketest as a modal child with the form's entity (entitynumber, entityname), the
 * record's pk (schemeId) and the walk-through task (taskClassName). The field rcuser of a receiver
 * row (entry rcrelationentryentity) opens the receiver-field list hrcs_warnrcrelationf7 with the
 * scheme's fields that hold a user (queryFields); the row chosen there becomes that row's rcuser.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.task.WarnSchemePokeTestTask;

public class WarnSchemeEditPlugin extends HRDataBaseEdit {

    private static final String POKE_TEST_BUTTON = "btnpoketest";

    private static final String RC_USER = "rcuser";

    private static final String USER_ENTITY = "bos_user";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(POKE_TEST_BUTTON);
        TextEdit rcUser = getControl(RC_USER);
        rcUser.addButtonClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (POKE_TEST_BUTTON.equals(key)) {
            MainEntityType type = getModel().getDataEntityType();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hrcs_warnpoketest");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("entitynumber", type.getName());
            parameter.setCustomParam("entityname", type.getDisplayName().getLocaleValue());
            parameter.setCustomParam("schemeId", getModel().getDataEntity().getPkValue());
            parameter.setCustomParam("taskClassName", WarnSchemePokeTestTask.class.getName());
            getView().showForm(parameter);
        } else if (RC_USER.equals(key)) {
            FormShowParameter parameter = ShowFormHelper.createShowListForm("hrcs_warnrcrelationf7", false, 0, false);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("queryFields", JSON.toJSONString(userFields()));
            parameter.setCloseCallBack(new CloseCallBack(this, RC_USER));
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object rows = event.getReturnData();
        if (RC_USER.equals(event.getActionId()) && rows instanceof ListSelectedRowCollection
                && !((ListSelectedRowCollection) rows).isEmpty()) {
            getModel().setValue(RC_USER, ((ListSelectedRowCollection) rows).get(0).getPrimaryKeyValue());
        }
    }

    /**
     * The fields that hold a user: of a scene-type scheme, the scene's query fields of a user's id;
     * else the business object's fields of base data bos_user, aliased as the walk-through reads
     * them ("entity number.path.id") and named by the field.
     */
    private List<QueryFieldCommonBo> userFields() {
        DynamicObject scene = (DynamicObject) getModel().getValue("warnscene");
        if (scene != null) {
            return WarningSceneService.getInstance().queryAllQueryFieldsAndAssemble(scene).stream()
                    .filter(field -> USER_ENTITY.equals(field.getBaseDataNum()) && field.getFieldAlias().endsWith(".id"))
                    .collect(Collectors.toList());
        }
        List<QueryFieldCommonBo> fields = new ArrayList<>();
        DynamicObject bizObj = (DynamicObject) getModel().getValue("warnbizobj");
        if (bizObj != null) {
            String entityNumber = bizObj.getString("id");
            addUserFields(EntityMetadataCache.getDataEntityType(entityNumber), entityNumber + ".", fields);
        }
        return fields;
    }

    private static void addUserFields(DynamicObjectType type, String aliasPrefix, List<QueryFieldCommonBo> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                addUserFields(((EntryProp) property).getDynamicCollectionItemPropertyType(),
                        aliasPrefix + property.getName() + ".", fields);
            } else if (property instanceof BasedataProp && USER_ENTITY.equals(((BasedataProp) property).getBaseEntityId())) {
                QueryFieldCommonBo field = new QueryFieldCommonBo();
                field.setFieldAlias(aliasPrefix + property.getName() + ".id");
                field.setFieldName(property.getDisplayName());
                fields.add(field);
            }
        }
    }
}
