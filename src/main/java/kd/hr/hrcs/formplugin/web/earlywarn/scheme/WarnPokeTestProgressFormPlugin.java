/*
 * Drives a progress page for a walk-through test that runs as a scheduled background job. Each
 * progress-bar tick calls onProgress. The first tick dispatches the job and stores its task id in
 * the page cache, and later ticks query the task, show its total and complete counts, and cap the
 * bar at 99 until completion has been handled twice. Page-cache flags (isstart,
 * poketest_isfinished) and the instance field canClose decide whether a close is blocked, turned
 * into a background-run prompt, or allowed. A suspend key in the hrcs app cache is written on
 * cancel and removed after a normal finish.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class WarnPokeTestProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * 自定义参数
     */
    private static final String CUSTPARAM_CONTEXT = "requestcontext";
    /**
     * Custom-parameter keys; entitynumber and entityname are read from the show parameter and
     * copied into the job parameters by genCustomParams.
     */
    private static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";
    private static final String CUSTPARAM_ENTITYNAME = "entityname";
    /**
     * poketest_jobforminfo and poketest_taskid are checked first in the show parameter, so a
     * caller can reopen this page for a task that already exists.
     */
    private static final String CACHEKEY_POKE_TEST_JOBFORMINFO = "poketest_jobforminfo";
    private static final String CACHEKEY_POKE_TEST_TASKID = "poketest_taskid";
    /**
     * Page-cache keys; values are stored as the strings "true" or "false", and a missing value
     * reads as false.
     */
    private static final String CACHEKEY_ISSTART = "isstart";
    private static final String CACHEKEY_POKE_TEST_ISFINISHED = "poketest_isfinished";


    /**
     * 控件标识
     */
    private static final String KEY_PROGRESSBAR = "progressbarap";
    /**
     * Control keys of this form; total and complete are both data keys in the task's JSON data and
     * the keys of the labels that show them.
     */
    private static final String KEY_BILLNAME = "listname";
    // 总量
    private static final String KEY_TOTAL = "total";
    // 完成条数
    private static final String KEY_COMPLETE = "complete";
    // 初始提示
    private static final String KEY_INITTIPS = "inittips";
    // 进度详情
    private static final String KEY_PROGRESSDATAS = "progressdatas";

    /**
     * logger
     */
    private static Log LOGGER = LogFactory.getLog(WarnPokeTestProgressFormPlugin.class);

    /**
     * 关闭标识
     */
    private boolean canClose = false;


    /**
     * 获取实体标识。
     */
    private String getEntityNumber() {
        return this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNUMBER);
    }

    /**
     * 获取实体名称。
     */
    private String getEntityName() {
        return this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNAME);
    }

    private String getTaskId() {
        // A task id passed in the show parameter wins over the page cache, which dispatchTask
        // fills only when this page started the job itself.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_POKE_TEST_TASKID)) {
            return this.getView().getFormShowParameter().getCustomParam(CACHEKEY_POKE_TEST_TASKID);
        }
        return this.getPageCache().get(CACHEKEY_POKE_TEST_TASKID);
    }

    private void putTaskId(String taskId) {
        this.getPageCache().put(CACHEKEY_POKE_TEST_TASKID, taskId);
    }

    private boolean isStart() {
        String start = this.getPageCache().get(CACHEKEY_ISSTART);
        return Boolean.parseBoolean(start);
    }

    private void setStart(boolean start) {
        this.getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    /**
     * 是否已经完成。
     */
    private boolean isFinished() {
        String finished = this.getPageCache().get(CACHEKEY_POKE_TEST_ISFINISHED);
        return Boolean.parseBoolean(finished);
    }

    /**
     * 设置是否已经完成。
     */
    private void setFinished(boolean finished) {
        this.getPageCache().put(CACHEKEY_POKE_TEST_ISFINISHED, String.valueOf(finished));
    }

    /**
     * 构建Task信息。
     */
    private JobFormInfo buildJobFormInfo() {
        // The job's parameters are the entity context from genCustomParams, then all
        // show-parameter custom params put on top, so a caller-supplied key of the same name
        // overrides the generated value.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(String.format(ResManager.loadKDString("穿行测试 - %s", "WarnPokeTestProgressFormPlugin_1", "hrmp-hrcs-warn-formplugin", new Object[0]), getEntityName()));
        // 作业类型
        jobInfo.setJobType(JobType.REALTIME);
        // 执行人ID

        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // 执行语言
        jobInfo.setRunByLang(Lang.get());
        // 任务所属应用
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        // 后台任务
        jobInfo.setTaskClassname(this.getView().getFormShowParameter().getCustomParam("taskClassName"));
        // 自定义参数
        jobInfo.setParams(genCustomParams());
        // Because the whole custom-param map is copied, values such as firstPageId and any passed
        // task id also travel into the job parameters.
        jobInfo.getParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        // Background and stop options are off on the job form itself; moving to the background
        // goes through beforeClosed and toBackground instead.
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(false);
        // 其他自定义参数
        jobFormInfo.getParams().putAll(genCustomParams());
        // A close callback from the opener is reused; only when there is none is the platform
        // export callback with action id background_actionid attached.
        if (this.getView().getFormShowParameter().getCloseCallBack() != null) {
            jobFormInfo.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        } else {
            CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.expt.ExportCallBack",
                "background_actionid");
            jobFormInfo.setCloseCallBack(closeCallBack);
        }
        return jobFormInfo;
    }

    /**
     * 生成自定义参数。
     */
    private Map<String, Object> genCustomParams() {
        Map<String, Object> params = new HashMap<>();
        // The live RequestContext object is placed in the map, so the job receives the caller's
        // user and tenant context with its parameters.
        params.put(CUSTPARAM_CONTEXT, RequestContext.get());
        params.put(CUSTPARAM_ENTITYNUMBER, getEntityNumber());
        params.put(CUSTPARAM_ENTITYNAME, getEntityName());
        return params;
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject eventObject) {
        // Adding this plugin as the progress listener is what makes the bar's ticks call
        // onProgress once startBar runs.
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
        this.addClickListeners("btncancel", "btnok");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Label title = this.getControl(KEY_BILLNAME);
        String text =
            String.format(ResManager.loadKDString("正在执行穿行测试，完成后可下载测试结果",
                "WarnPokeTestProgressFormPlugin_2", "hrmp-hrcs-warn-formplugin", new Object[0]), getEntityName());
        title.setText(text);
        // Starting the bar here starts the tick loop; with no task id yet, the first tick
        // dispatches the job.
        startBar();
        // When the page was opened for an existing task, the bar and counts are filled immediately
        // instead of waiting for the first tick. Progress is capped at 99 so completion is shown
        // only by complete.
        String taskId = getTaskId();
        if (StringUtils.isNotBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            if (progress >= 100) {
                progress = 99;
            }
            ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
            bar.setPercent(progress);
            showExportDetails(taskInfo);
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        String taskId = getTaskId();
        // The previous flag is read before it is set to true, so only the very first tick with no
        // task id dispatches. If dispatch yields no id, later ticks return early without
        // dispatching again.
        boolean start = isStart();
        setStart(true);
        if (!start && StringUtils.isBlank(taskId)) {
            //没有任务ID则分发新任务
            dispatchTask();
            return;
        } else if (StringUtils.isBlank(taskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo.isTaskEnd()) {
            complete(taskInfo, evt);
        } else {
            int progress = taskInfo.getProgress();
            // A task may report 100 before isTaskEnd is true; holding the bar at 99 leaves 100 to
            // complete, e.g. a reported 100 shows as 99.
            if (progress >= 100) {
                progress = 99;
            }
            evt.setProgress(progress);
            showExportDetails(taskInfo);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // A close before the first tick, or while isSuspending is true, is always refused.
        if (!isStart() || isSuspending()) {
            event.setCancel(true);
            return;
        }
        // While a task is running and close was not started by closeForm, the close is cancelled,
        // the bar is stopped, and the user is asked whether to continue in the background;
        // confirmCallBack takes the answer.
        if (!canClose && !isFinished() && StringUtils.isNotBlank(getTaskId())) {
            this.getView().showConfirm(ResManager.loadKDString("您确认要把穿行测试转为后台执行？",
                "WarnPokeTestProgressFormPlugin_3", "hrmp-hrcs-warn-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("MULTISHEET_CLOSE_CONFIRMED", this));
            stopBar();
            event.setCancel(true);
        }
    }

    private boolean isSuspending() {
        String suspending = this.getPageCache()
            .get(getCurrentAppCacheKey());
        // Reads the page cache, not the app cache, under the suspend key, and is true only when
        // the stored value parses as true.
        return !StringUtils.isBlank(suspending) && Boolean.parseBoolean(suspending);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Yes moves the task to the background; any other answer restarts the bar, which resumes
        // polling through onProgress.
        if (event.getResult() == MessageBoxResult.Yes) {
            toBackground();
        } else {
            ProgressBar bar = this.getControl(KEY_PROGRESSBAR);
            bar.start();
        }
    }

    /**
     * 转后台执行
     */
    private void toBackground() {
        // closeForm runs first so that canClose is already true when the close reaches
        // beforeClosed, and no second prompt appears.
        closeForm();
        String taskId = getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // 添加后台执行
            if (!TaskClientProxy.isExistTask(taskId)) {
                JobFormInfo jobFormInfo = getJobFormInfo();
                TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
                // 启动一个后台管理线程
                BackgroundTaskSubscriber subscriber =
                    new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                ThreadPools.executeOnce("task-background-monitor", subscriber);
            }
        }
    }

    private JobFormInfo getJobFormInfo() {
        // A serialized job form passed by the opener is reused; a blank value yields null, and
        // with no such key a new job form is built from this page's parameters.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_POKE_TEST_JOBFORMINFO)) {
            String jobFormInfoJson = this.getView().getFormShowParameter().getCustomParam(CACHEKEY_POKE_TEST_JOBFORMINFO);
            return StringUtils.isBlank(jobFormInfoJson) ? null
                : SerializationUtils.fromJsonString(jobFormInfoJson, JobFormInfo.class);
        } else {
            return buildJobFormInfo();
        }
    }

    /**
     * 开始进度条
     */
    private void startBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    /**
     * 停止进度条
     */
    private void stopBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    /**
     * 关闭页面
     */
    private void closeForm() {
        // Clearing the progress page id detaches the task from this page before the view closes.
        canClose = true;
        TaskClientProxy.setProgressPageId(getTaskId(), "");
        this.getView().close();
    }

    /**
     * 调度任务
     */
    private void dispatchTask() {
        JobFormInfo jobFormInfo = this.buildJobFormInfo();
        // buildJobFormInfo always returns an object, so this guard never stops the dispatch as
        // written.
        if (jobFormInfo == null) {
            return;
        }
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // The returned id goes to the page cache, where getTaskId finds it on later ticks when the
        // show parameter carries none.
        putTaskId(taskId);
    }

    /**
     * 填充进度。
     */
    private void showExportDetails(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);
        // A missing key shows a localized unknown text instead of a number, e.g. data
        // {"complete":3} shows total unknown and complete 3.
        String totalCount = data.containsKey(KEY_TOTAL) ? String.valueOf(data.get(KEY_TOTAL))
            : ResManager.loadKDString("未知", "WarnPokeTestProgressFormPlugin_4",
                "hrmp-hrcs-warn-formplugin", new Object[0]);
        String completeCount = data.containsKey(KEY_COMPLETE) ? String.valueOf(data.get(KEY_COMPLETE))
            : ResManager.loadKDString("未知", "WarnPokeTestProgressFormPlugin_4",
                "hrmp-hrcs-warn-formplugin", new Object[0]);
        Label totalLabel = this.getControl(KEY_TOTAL);
        totalLabel.setText(totalCount);
        Label completeLabel = this.getControl(KEY_COMPLETE);
        completeLabel.setText(completeCount);

        // Once the task reports a total, the initial tips are hidden and a metadata update with
        // key gr set to 1 is sent to the progress-details control.
        if (data.containsKey(KEY_TOTAL)) { // 存在总量时
            this.getView().setVisible(false, KEY_INITTIPS);
            Map<String, Object> notHidden = new HashMap<>();
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata(KEY_PROGRESSDATAS, notHidden);
        }
    }

    /**
     * 处理提交后返回的taskInfo信息，暂只处理任务完成状态
     *
     * @param taskInfo 任务信息
     */
    private Map<String, String> packageReturnResult(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return null;
        }
        // Result for the parent: the full TaskInfo as JSON under taskinfo and the end flag as the
        // string true or false under taskend.
        Map<String, String> result = Maps.newHashMapWithExpectedSize(2);

        String taskInfoStr = SerializationUtils.toJsonString(taskInfo);
        result.put("taskinfo", taskInfoStr);
        result.put("taskend", String.valueOf(taskInfo.isTaskEnd()));
        return result;
    }

    /**
     * 穿行测试任务完成处理方法
     *
     * @param taskInfo 穿行测试任务
     */
    private void complete(TaskInfo taskInfo, ProgressEvent progressEvent) {
        // The old value is captured before it is set, so the first call after the task ends only
        // shows 99 and the details, and the next tick opens the result page; completion is handled
        // on two successive ticks.
        boolean isFinished = isFinished();
        setFinished(true);
        Map<String, Object> taskData = getTaskCustData(taskInfo);
        // A FAILED status stops the bar and leaves the page open with an error; finished is
        // already true, so no result page follows.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            String errMsg = ResManager.loadKDString("穿行测试失败，请查日志分析。",
                "WarnPokeTestProgressFormPlugin_5", "hrmp-hrcs-warn-formplugin", new Object[0]);
            this.getView().showErrorNotification(errMsg);
            stopBar();
            return;
        } else if (taskData.containsKey("fail")) {
            // A fail entry in the task data must be a Boolean, or the cast throws. The message is
            // shown on the page named by firstPageId, sent to it with sendFormAction, and this
            // page then closes.
            boolean fail = (Boolean) taskData.get("fail");
            String failmessage = (String) taskData.get("failmessage");
            if (fail && StringUtils.isNotBlank(failmessage)) {
                stopBar();
                String firstPageId = this.getView().getFormShowParameter().getCustomParam("firstPageId");
                IFormView parentView = this.getView().getView(firstPageId);
                parentView.showErrorNotification(failmessage);
                this.getView().sendFormAction(parentView);
                closeForm();
                return;
            }

        }
        if (!isFinished) {
            progressEvent.setProgress(99);
            showExportDetails(taskInfo);
            return;
        }
        // Second pass after the task ended: the result page is shown, the parent gets the task
        // info, the bar reaches 100 and stops, and the page closes.
        openImportCompletePage(taskData);
        // 返回父页面数据，附带任务信息及是否结束
        this.getView().returnDataToParent(packageReturnResult(taskInfo));
        progressEvent.setProgress(100);
        // 进度条停止
        stopBar();
        // 关闭进度页面
        closeForm();
        // Removing the suspend key after a normal finish keeps a later test on the same entity and
        // task id from finding it.
        getCurrentAppCache().remove(getCurrentAppCacheKey());
    }

    /**
     * 弹出结果界面
     *
     * @param taskData 任务返回数据
     */
    private void openImportCompletePage(Map<String, Object> taskData) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_warlktestresult");
        // An empty or null data map counts as an abnormal test, and an error is shown instead of
        // the result page.
        if (taskData != null && taskData.size() != 0) {
            parameter.setCustomParam("taskData", SerializationUtils.toJsonString(taskData));
            parameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            this.getView().showForm(parameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("穿行测试异常", "WarnPokeTestProgressFormPlugin_7", "hrmp-hrcs-warn-formplugin", new Object[0]));
        }
    }


    private Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        // Blank data yields an empty map, so callers can use containsKey without a null check.
        if (StringUtils.isBlank(strData)) {
            return new HashMap<>();
        }
        return (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);
    }

    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control)evt.getSource()).getKey();
        if ("btncancel".equals(controlKey)) {
            // Cancel marks the task as suspended in the shared hrcs app cache, stored with the key
            // string itself as value, then notifies the parent view if one exists.
            this.getCurrentAppCache().put(getCurrentAppCacheKey(), getCurrentAppCacheKey());
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(
                        ResManager.loadKDString("穿行测试已被终止。",
                                "WarnPokeTestProgressFormPlugin_6",
                                "hrmp-hrcs-warn-formplugin",
                                new Object[0])
                );
                this.getView().sendFormAction(parentView);
            }
            // Setting started and then calling closeForm lets the close pass beforeClosed without
            // being refused or turned into the background prompt.
            setStart(true);
            this.closeForm();
        } else if ("btnok".equals(controlKey)) {
            setStart(true);
            this.closeForm();
        }
    }

    private IAppCache getCurrentAppCache() {
        return AppCache.get("hrcs");
    }

    private String getCurrentAppCacheKey() {
        String taskIdSuffix =
                StringUtils.isNotBlank(getTaskId()) ? "_" + getTaskId() : "";
        // Key format: POKETEST_SUSPEND_ plus entity number plus an underscore and task id, e.g.
        // entity E1 and task T9 give POKETEST_SUSPEND_E1_T9, while a blank task id gives
        // POKETEST_SUSPEND_E1.
        return "POKETEST_SUSPEND_" + getEntityNumber() + taskIdSuffix;
    }
}
