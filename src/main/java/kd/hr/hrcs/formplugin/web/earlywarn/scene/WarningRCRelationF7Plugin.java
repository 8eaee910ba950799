/*
 * Gives the list page a data provider built from the JSON queryFields custom parameter, parsed
 * into QueryFieldCommonBo objects; when the parameter is missing or empty, the provider gets an
 * empty list.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;

public class WarningRCRelationF7Plugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        //F7查询字段
        List<QueryFieldCommonBo> queryFields = Collections.emptyList();
        String queryFieldsStr = this.getView().getFormShowParameter().getCustomParam("queryFields");
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, QueryFieldCommonBo.class);
        }
        args.setListDataProvider(new MyDataProvider(queryFields));
    }


}
