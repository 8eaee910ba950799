/*
 * Drives the message-editing page of an early-warning scheme or scene for one push channel, which
 * the opener passes as the pushchannel custom parameter. After data binding it sets the editor
 * labels for the channel. It fills three hidden model fields with the title, body and conclusion,
 * taken either from a serialized msgContentSrc parameter or from stored configuration. It caches
 * query, calculated and join fields in the page cache and pushes the texts and a field table into
 * custom front-end controls. Double-clicking a leaf in either field tree inserts that field into
 * whichever editor last reported focus. Custom events from those controls write edited text back
 * to the hidden fields and table rows to the page cache.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnMsgProcessor;

import org.apache.commons.lang3.StringUtils;

/**
 * 预警方案信息体
 */
public class WarnSceneMsgPlugin extends AbstractFormPlugin implements TreeNodeClickListener, CellClickListener {

    /**
     * Used by the catch blocks, which log and swallow every exception so a failure never escapes
     * the page event.
     */
    private static final Log LOGGER = LogFactory.getLog(WarnSceneMsgPlugin.class);

    /**
     * Hidden model fields holding the raw title, body and conclusion text; initCodeMirror reads
     * them to fill the editors, and customEvent writes the edited text back into them.
     */
    static final String MSG_TITLE_HIDE = "msgtitlehide";
    static final String MSG_MAIN_HIDE = "msgmainhide";
    static final String MSG_CONCLUSION_HIDE = "msgconclusionhide";

    /*******************************************注册事件***************************************************/
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //查询字段树形
        TreeView queryfieldtree = this.getControl("queryfieldtree");
        // Both trees send double-clicks to this plugin, and treeNodeDoubleClick tells them apart
        // by control key.
        queryfieldtree.addTreeNodeClickListener(this);
        //系统申明树形
        TreeView sysparamtree = this.getControl("sysparamtree");
        sysparamtree.addTreeNodeClickListener(this);
    }


    /***********************界面数据加载时，初始化****************************************************/
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Order matters: initMsgCollection must fill the hidden fields before initCodeMirror reads
        // them, and initMsgQueryField must fill the page cache before the processor builds the
        // trees and the table.
        try {
            String pushChannel = getCurChannel();
            //初始化显示控制
            this.initAttVisible(pushChannel);
            //初始化标签文本
            this.initLabText(pushChannel);
            //初始化消息内容
            this.initMsgCollection(pushChannel);
            //初始化查询字段和系统申明字段
            this.initMsgQueryField();
            //初始化查询字段和系统申明字段树形
            WarnMsgProcessor warnMsgProcessor = new WarnMsgProcessor(getView());
            warnMsgProcessor.getFieldAllTreeNodes();
            warnMsgProcessor.initTreeControl();
            //初始化消息表格
            this.initMsgTableCollection();

            this.initCodeMirror();
            // Clearing the focus key means a tree double-click inserts nothing until an editor
            // reports focus through returnCurFocusText.
            this.getPageCache().remove("CurFocusTextKey");

            //移除别名缓存map
            this.getPageCache().remove("cache_key_nameToAlias");
        } catch (Exception exception) {
            // Any exception here is only logged, so the page can open with some steps done and the
            // rest skipped.
            LOGGER.error("WarnSceneEdit_itemClick_error:" , exception);
        }
    }


    /**
     * 根据渠道类型初始化页面
     *
     * @param pushChannel 渠道名称
     */
    private void initLabText(String pushChannel) {
        // Only the email and sms channels change the labels; any other channel keeps the form's
        // default label text.
        if ("email".equals(pushChannel)) {
            Label titleLab = this.getControl("titlelab");
            titleLab
                    .setText(ResManager.loadKDString("邮件标题", "WarnSceneMsgEdit_17", "hrmp-hrcs-warn-formplugin",
                                                     new Object[0]));
            Label mainLab = this.getControl("mainlab");
            mainLab
                    .setText(ResManager.loadKDString("邮件正文", "WarnSceneMsgEdit_18", "hrmp-hrcs-warn-formplugin",
                                                     new Object[0]));
            Label contentLab = this.getControl("contentlab");
            contentLab
                    .setText(ResManager.loadKDString("邮件结束语", "WarnSceneMsgEdit_19", "hrmp-hrcs-warn-formplugin",
                                                     new Object[0]));
        } else if ("sms".equals(pushChannel)) {
            Label titleLab = this.getControl("titlelab");
            titleLab
                    .setText(ResManager.loadKDString("短信标题", "WarnSceneMsgEdit_20", "hrmp-hrcs-warn-formplugin",
                                                     new Object[0]));
            Label mainLab = this.getControl("mainlab");
            mainLab
                    .setText(ResManager.loadKDString("短信正文", "WarnSceneMsgEdit_21", "hrmp-hrcs-warn-formplugin",
                                                     new Object[0]));
            Label contentLab = this.getControl("contentlab");
            contentLab
                    .setText(ResManager.loadKDString("结束语", "WarnSceneMsgEdit_22", "hrmp-hrcs-warn-formplugin",
                                                     new Object[0]));
        }
    }

    /**
     * 初始化消息
     */
    public void initMsgCollection(String pushChannel) {
        // msgContentSrc is a JSON list of MsgContent, one per channel; when it has an entry for
        // this channel, that entry wins over the database.
        Object msgContentSrc = this.getView().getFormShowParameter().getCustomParam("msgContentSrc");
        if (msgContentSrc != null) {
            List<MsgContent> msgContentList = SerializationUtils
                    .fromJsonStringToList((String) msgContentSrc, MsgContent.class);
            Optional<MsgContent> optional = msgContentList.stream()
                    .filter(msgContent -> msgContent.getChannel().equals(pushChannel)).findAny();
            if (optional.isPresent()) {
                //缓存内存在，重新加载
                MsgContent msgContent = optional.get();

                //初始化模型
                getModel().setValue(MSG_TITLE_HIDE, msgContent.getMsgTitle());
                getModel().setValue(MSG_MAIN_HIDE, msgContent.getMsgMain());
                getModel().setValue(MSG_CONCLUSION_HIDE, msgContent.getMsgConclusion());
            } else {
                // Falls back to the stored configuration when the passed list has no entry for
                // this channel.
                queryAndSetMsg(pushChannel);
            }

        } else {
            queryAndSetMsg(pushChannel);
        }
    }

    /**
     * Loads the stored text for this channel; when the query returns nothing, as for a scheme id
     * of 0, the hidden fields keep their current values.
     */
    private void queryAndSetMsg(String pushChannel) {
        //从数据库获取消息
        Stream.of(this.queryMsgCollection())
                .filter(dy -> dy.getString("channel").equals(pushChannel))
                .findAny().ifPresent(dy -> {
            //初始化模型
            getModel().setValue(MSG_TITLE_HIDE, dy.getString("msgtitle"));
            getModel().setValue(MSG_MAIN_HIDE, dy.getString("msgmain"));
            getModel().setValue(MSG_CONCLUSION_HIDE, dy.getString("msgconclusion"));
        });
    }

    /**
     * 隐藏附件相关控件
     */
    public void initAttVisible(String pushChannel) {
        this.getView().setVisible(Boolean.FALSE, "attachmenttab", "attachmentflex", "attachmentfield");
    }

    /**
     * 消息表格
     */
    public void initMsgTableCollection() {
        // Rows for the main table; rows loaded from storage each hold the keys titleline,
        // dataline, seqrule and datalineRes.
        ArrayList<Map> list = Lists.newArrayListWithCapacity(16);
        Object msgContentSrc = this.getView().getFormShowParameter().getCustomParam("msgContentSrc");
        if (msgContentSrc != null) {
            List<MsgContent> msgContentList = SerializationUtils
                    .fromJsonStringToList((String) msgContentSrc, MsgContent.class);
            Optional<MsgContent> optional = msgContentList.stream()
                    .filter(msgContent -> msgContent.getChannel().equals(getCurChannel())).findAny();

            if (optional.isPresent()) {
                //缓存内存在，重新加载
                MsgContent msgContent = optional.get();
                // A channel entry with no table rows yields an empty table and does not fall back
                // to the database.
                if (msgContent.getMsgMainTable() != null) {
                    list.addAll(msgContent.getMsgMainTable());
                }
            } else {
                //从数据库获取消息表格
                queryMainTableDataMap(list);
            }
        } else {
            queryMainTableDataMap(list);
        }
        // Payload for the maintable control: method init resets it, viewStatus carries the form
        // status name, and times carries the current millisecond clock so consecutive payloads
        // differ.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put("data", list);
        data.put("method", "init");
        data.put("viewStatus", status.name());
        data.put("times", System.currentTimeMillis());
        CustomControl customcontrol = this.getView().getControl("maintable");
        customcontrol.setData(data);
    }

    /**
     * Builds rows from the stored table config for the current channel. dataline is mapped from
     * alias to display name, and becomes null if the alias has no entry. datalineRes keeps the
     * alias with every # removed, so "#a1#" becomes "a1".
     */
    private void queryMainTableDataMap(ArrayList<Map> list) {
        WarnMsgProcessor warnMsgProcessor = new WarnMsgProcessor(getView());
        //查询字段和别名的对应关系
        Map<String, String> aliasToName = warnMsgProcessor.getAliasToName();
        DynamicObject[] dynamicObjects = this.queryMsgTableCollection();
        Stream.of(dynamicObjects)
                .filter(dy -> dy.getString("channel").equals(getCurChannel()))
                .forEach(dy -> {
                    HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(3);
                    map.put("titleline", dy.getString("titleline"));
                    map.put("dataline", aliasToName.get(dy.getString("dataline")));
                    map.put("seqrule", dy.getString("seqrule"));
                    map.put("datalineRes", dy.getString("dataline").replace("#", ""));
                    list.add(map);
                });
        // Rows are also cached under mainTableData, the key that getAllMainTableData later
        // overwrites; this happens only on the database path, not when rows come from
        // msgContentSrc.
        this.getPageCache().put("mainTableData", SerializationUtils.toJsonString(list));
    }

    /**
     * 查询邮件信息体集合
     */
    public DynamicObject[] queryMsgCollection() {
        // Returns an empty array when schemeId is absent or parses to 0, so a new scheme starts
        // with no stored text; a non-numeric schemeId throws NumberFormatException.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object schemeId = customParams.get("schemeId");
        if (schemeId != null && Long.parseLong(String.valueOf(schemeId)) != 0) {
            QFilter qFilter = new QFilter("sourceid", "=", schemeId);
            //业务类型，预警对象+预警场景
            QFilter typeQFilter = new QFilter("sourcetype", "=", customParams.get("entity"));
            //渠道类型
            QFilter channelQFilter = new QFilter("channel", "=", customParams.get("pushchannel"));
            // The query filters on scheme id, source type (the entity parameter) and channel
            // (pushchannel), so the rows already match the channel that queryAndSetMsg filters
            // again.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_warnmsgconf");
            return helper.query("channel,localeid,msgtitle,msgmain,msgconclusion",
                                new QFilter[]{qFilter, typeQFilter, channelQFilter});
        } else {
            return new DynamicObject[0];
        }
    }

    /**
     * 查询消息表格的最新信息
     */
    public DynamicObject[] queryMsgTableCollection() {
        // Uses the same schemeId guard as queryMsgCollection; the service query is scoped by
        // scheme id, entity and the current channel.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object schemeId = customParams.get("schemeId");
        if (schemeId != null && Long.parseLong(String.valueOf(schemeId)) != 0) {
            String curChannelTab = getCurChannel();
            return WarnSchemeService
                    .queryMsgTableCollection(Long.parseLong(String.valueOf(schemeId)), (String) customParams.get("entity"), curChannelTab);
        }
        return new DynamicObject[0];
    }

    /**
     * 获取当前渠道tab页
     */
    private String getCurChannel() {
        // Read fresh on every call from the show parameter; returns null when the opener did not
        // pass pushchannel.
        return this.getView().getFormShowParameter().getCustomParam("pushchannel");
    }

    //加载查询字段
    public void initMsgQueryField() {
        // When opened from a scene editor, the field lists are copied from the parent page's
        // cache; otherwise they are rebuilt from the parent scheme's model.
        if ("hrcs_warnscene".equals(this.getView().getFormShowParameter().getCustomParam("entity"))) {
            //获取父页面的的缓存字段
            IPageCache parentPageCache = this.getView().getParentView().getPageCache();
            getView().getPageCache().put("queryFields", parentPageCache.get("queryFields"));
            getView().getPageCache().put("calculateFields", parentPageCache.get("calculateFields"));
            getView().getPageCache().put("joinEntities", parentPageCache.get("joinEntities"));
            //预警场景引用多方案列表
            Set<String> refByReportFieldAliasList = WarningSceneService.getInstance()
                    .getRefBySchemeFieldAliasCollection((Long) this.getView().getParentView().getModel().getValue("id"));
            getView().getPageCache().put("refByReportFieldAliasList", SerializationUtils.toJsonString(refByReportFieldAliasList));

        } else {
            //从方案加载查询字段
            initMsgQueryFieldByScheme();
        }
    }

    /**
     * 从方案获取查询字段
     */
    private void initMsgQueryFieldByScheme() {
        // For warntype scene, the fields come from the chosen scene, including join entities and
        // calculated fields, and warnObjId is the scene's warnobjtpl id. For any other type, only
        // the query fields of the business object's number are used, with empty join and
        // calculated lists and warnObjId 0. If the referenced object is not chosen yet, the method
        // returns early and leaves the cache untouched.
        IDataModel parentModel = this.getView().getParentView().getModel();
        Object warnType = parentModel.getValue("warntype");
        long warnObjId;
        List<WarnQueryFieldBo> queryFields;
        List<WarnJoinEntityBo> joinEntities;
        List<WarnCalFieldBo> calculateFields;
        if ("scene".equals(warnType)) {
            DynamicObject sceneDy = (DynamicObject) parentModel.getValue("warnscene");
            if (sceneDy == null) {
                return;
            }
            WarnCalcFieldService calFieldService = WarnCalcFieldService.getInstance();
            WarningSceneService sceneService = WarningSceneService.getInstance();
            queryFields = sceneService.queryWarnQueryFieldsAndAssemble(sceneDy);
            joinEntities = sceneService.queryAllJoinEntitiesAndAssemble(sceneDy);
            calculateFields = calFieldService.loadAllFieldCalFieldsBySourceIdForBo(sceneDy.getPkValue(), true, true);
            warnObjId = sceneDy.getLong("warnobjtpl.id");
        } else {
            DynamicObject warnObjDy = (DynamicObject) parentModel.getValue("warnbizobj");
            if (warnObjDy == null) {
                return;
            }
            warnObjId = 0L;
            joinEntities = Collections.emptyList();
            calculateFields = Collections.emptyList();
            queryFields = WarnSchemeService.getQueryFieldByEntity(warnObjDy.getString("number"));
        }
        //预警方案引用多方案列表
        Set<String> refByReportFieldAliasList = WarningSceneService.getInstance().getRefBySchemeFieldAliasCollection(warnObjId);
        // All four lists are stored as JSON strings under the same keys that the scene branch of
        // initMsgQueryField writes.
        getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
        getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFields));
        getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
        getView().getPageCache().put("refByReportFieldAliasList", SerializationUtils.toJsonString(refByReportFieldAliasList));
    }

    /**
     * 双击事件
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        // Acts only on leaf nodes and only once an editor has reported focus; the maintable target
        // gets a new row, while the text editors get inline text.
        try {
            TreeView treeView = (TreeView) evt.getSource();
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            String curFocusTextKey = this.getPageCache().get("CurFocusTextKey");
            // isParent is unboxed, so a node map without that key throws, and the catch below logs
            // it.
            if (!(boolean) focusNode.get("isParent")) {
                if (StringUtils.isNotBlank(curFocusTextKey)) {
                    if ("maintable".equals(curFocusTextKey)) {
                        // The table accepts only query fields; a node from the system parameter
                        // tree is rejected with a tip.
                        if ("sysparamtree".equals(treeView.getKey())) {
                            //不允许从系统参数中选取
                            this.getView().showTipNotification(ResManager
                                                                       .loadKDString("不允许添加系统参数至表格中。",
                                                                                     "WarnSceneMsgEdit_10",
                                                                                     "hrmp-hrcs-warn-formplugin",
                                                                                     new Object[0]));
                            return;
                        }
                        //自定义插件显示字段
                        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
                        data.put("titleContent", String.valueOf(focusNode.get("text")));
                        //从缓存中获取map，通过id获取比对
                        String nodeIdToMultiLang = this.getPageCache().get("nodeIdToMultiLangCache");
                        if (!HRStringUtils.isEmpty(nodeIdToMultiLang)) {
                            //每个方案的查询字段重复使用，缓存多语配置
                            Map<String, LocaleString> nodeIdToMultiLangMap = JSONObject
                                    .parseObject(nodeIdToMultiLang, new TypeReference<Map<String, LocaleString>>() {
                                    });
                            if (nodeIdToMultiLangMap.containsKey(focusNode.get("id"))) {
                                data.put("titleContent",
                                         nodeIdToMultiLangMap
                                                 .get(focusNode.get("id")).get(this.getView().getParentView().getModel().getValue("localeid")));
                            }
                        }
                        // datalineRes carries the node id, and method treeNodeDoubleClick tells
                        // the control to add a row rather than reinitialize.
                        data.put("datalineRes", focusNode.get("id"));
                        data.put("displayContent", String.valueOf(focusNode.get("text")));
                        data.put("method", "treeNodeDoubleClick");
                        data.put("times", System.currentTimeMillis());
                        CustomControl customcontrol = this.getView().getControl("maintable");
                        customcontrol.setData(data);
                    } else {
                        //把字段缀织在光标后
                        String displayContent = " [" + String.valueOf(focusNode.get("text")).split("\\|", 2)[0].trim() + "] ";
                        OperationStatus status = this.getView().getFormShowParameter().getStatus();

                        // Inserts the part of the node text before the first |, trimmed and
                        // wrapped as " [..] " (for example "Name | name" gives " [Name] "), into
                        // the editor whose key returnCurFocusText last stored.
                        WarnMsgProcessor warnMsgProcessor = new WarnMsgProcessor(getView());
                        warnMsgProcessor.updateMsgContentTextData(curFocusTextKey, "insert", displayContent, status.name(), null);
                    }
                }

            }
        } catch (Exception exception) {
            // Errors, including a non-boolean isParent, are only logged, so a failed insertion
            // leaves the page unchanged.
            LOGGER.error("treeNodeDoubleClick_error:" , exception);
        }


    }

    /**
     * 初始化显示三个输入框
     */
    private void initCodeMirror() {


        // Turns stored text into display text by replacing each alias key with its name, where a
        // name such as "Name | name" is cut to "Name". For example, with a1 mapped to "Name |
        // name", every a1 in the title, body and conclusion becomes Name.
        WarnMsgProcessor warnMsgProcessor = new WarnMsgProcessor(getView());
        Map<String, String> aliasToName = warnMsgProcessor.getAliasToName();
        String msgTitleHide = (String) this.getModel().getValue(MSG_TITLE_HIDE);
        String msgMainHide = (String) this.getModel().getValue(MSG_MAIN_HIDE);
        String msgConclusionHide = (String) this.getModel().getValue(MSG_CONCLUSION_HIDE);
        for (Map.Entry<String, String> entry : aliasToName.entrySet()) {
            String value = entry.getValue();
            // [id|Id]，取id
            if (entry.getValue().contains("|")) {
                value = entry.getValue().split("\\|")[0].trim();
            }
            msgTitleHide = msgTitleHide.replace(entry.getKey(), value);
            msgConclusionHide = msgConclusionHide.replace(entry.getKey(), value);
            msgMainHide = msgMainHide.replace(entry.getKey(), value);
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The conclusion text goes to the editor key msgcontent, which matches the
        // returnMsgContentText event that writes back to the conclusion field.
        warnMsgProcessor.updateMsgContentTextData("msgtitle", "init", msgTitleHide, status.name(), null);
        warnMsgProcessor.updateMsgContentTextData("msgmain", "init", msgMainHide, status.name(), null);
        warnMsgProcessor.updateMsgContentTextData("msgcontent", "init", msgConclusionHide, status.name(), null);

    }

    /*------------------回传信息处理----------------------------------------*/
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        // Each event has one target: the three return events update the hidden fields,
        // returnCurFocusText records the focused editor for tree insertions, and the two table
        // events store the control's dataSource array as a JSON string.
        String eventName = customEventArgs.getEventName();
        try {
            // 后台数据处理
            if ("returnMsgContentText".equals(eventName)) {
                //回传信息编辑框内容
                String args = customEventArgs.getEventArgs();
                this.getModel().setValue(MSG_CONCLUSION_HIDE, args);

            } else if ("returnMsgTitleText".equals(eventName)) {
                //回传信息标题内容
                String args = customEventArgs.getEventArgs();
                this.getModel().setValue(MSG_TITLE_HIDE, args);
            } else if ("returnMsgMainText".equals(eventName)) {
                //回传信息正文内容
                String args = customEventArgs.getEventArgs();
                this.getModel().setValue(MSG_MAIN_HIDE, args);
            } else if ("returnCurFocusText".equals(eventName)) {
                this.getPageCache().put("CurFocusTextKey", customEventArgs.getEventArgs());
            } else if ("getAllMainTableDataByRefresh".equals(eventName)) {
                String eventArgs = customEventArgs.getEventArgs();
                JSONObject allMainTableData = JSON.parseObject(eventArgs);
                JSONArray dataSource = allMainTableData.getJSONArray("dataSource");
                // Refresh data goes to mainTableAllData, separate from mainTableData, and is not
                // followed by saveChanges.
                this.getPageCache().put("mainTableAllData", dataSource.toJSONString());
            } else if ("getAllMainTableData".equals(eventName)) {
                String eventArgs = customEventArgs.getEventArgs();
                JSONObject allMainTableData = JSON.parseObject(eventArgs);
                JSONArray dataSource = allMainTableData.getJSONArray("dataSource");
                this.getPageCache().put("mainTableData", dataSource.toJSONString());
                // Persists the page cache right away, so mainTableData is saved within this
                // request.
                this.getPageCache().saveChanges();
            }
        } catch (Exception exception) {
            LOGGER.error("customEvent_error:" , exception);
        }
    }

    /**
     * Clicking a cell clears the focus key, so a following tree double-click inserts nothing until
     * an editor reports focus again.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        //附件
        this.getPageCache().put("CurFocusTextKey", null);
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        //附件
    }
}
