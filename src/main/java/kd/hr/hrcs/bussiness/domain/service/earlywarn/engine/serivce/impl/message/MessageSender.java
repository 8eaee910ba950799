/*
 * Sends the warning messages a walk-through test built. The test caches its batch in the hrcs app
 * cache under a key of its own (cacheMessages); the result page sends that batch to the message
 * service or drops it by the key. A batch is sent once: the key is dropped after sending.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.message.MessageInfo;
import kd.bos.servicehelper.message.MessageServiceHelper;

public class MessageSender {
    private static final MessageSender INSTANCE = new MessageSender();
    private static final String CACHE_KEY_PREFIX = "POKETEST_MSG_";

    private MessageSender() {
    }

    public static MessageSender getInstance() {
        return INSTANCE;
    }

    /**
     * Caches a batch of messages for a later send and returns its key.
     */
    public String cacheMessages(List<MessageInfo> messages) {
        String key = CACHE_KEY_PREFIX + UUID.randomUUID().toString().replace("-", "");
        cache().put(key, JSON.toJSONString(messages));
        return key;
    }

    /**
     * Sends the batch cached under the key. The result holds "success", "description" and, on
     * success, "data" with the ids of the sent messages under "successMsgIds".
     */
    public Map<String, Object> sendMessage(String key) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        String batch = cache().get(key, String.class);
        if (StringUtils.isBlank(batch)) {
            result.put("success", Boolean.FALSE);
            result.put("description", ResManager.loadKDString("消息已失效，请重新执行穿行测试。",
                "MessageSender_1", "hrmp-hrcs-warn-business"));
            return result;
        }
        List<Long> successMsgIds = new ArrayList<>();
        for (MessageInfo message : JSON.parseArray(batch, MessageInfo.class)) {
            successMsgIds.add(MessageServiceHelper.sendMessage(message));
        }
        removeKey(key);
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
        data.put("successMsgIds", successMsgIds);
        result.put("success", Boolean.TRUE);
        result.put("description", "");
        result.put("data", data);
        return result;
    }

    /**
     * Drops the batch cached under the key.
     */
    public void removeKey(String key) {
        cache().remove(key);
    }

    private IAppCache cache() {
        return AppCache.get("hrcs");
    }
}
