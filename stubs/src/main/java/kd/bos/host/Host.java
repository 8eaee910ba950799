/*
 * Stand-in for the platform, not the platform: the host's entry for a program that acts as the platform: it opens
 * forms by their show parameter, keeps the open views by page id, loads data into the store, and
 * resets all between runs.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.io.ByteStreams;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;

public final class Host {
    private static final Map<String, BaseView> VIEWS = new ConcurrentHashMap<>();

    private Host() {
    }

    /** Opens a form with no parent view. */
    public static BaseView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a form as a child of the given view. */
    public static BaseView open(FormShowParameter parameter, BaseView parent) {
        FormDefinition definition = FormDefinition.find(parameter.getFormId());
        if (definition == null) {
            throw new IllegalArgumentException("no form definition " + parameter.getFormId());
        }
        BaseView view = "list".equals(definition.getType()) ? new ListView() : new BaseView();
        view.init(definition, parameter, parent);
        VIEWS.put(view.getPageId(), view);
        view.open();
        return view;
    }

    public static BaseView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static void release(BaseView view) {
        VIEWS.remove(view.getPageId());
    }

    /** Loads a JSON data file (a classpath resource or a file path) into the store. */
    public static void loadData(String resource) {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(resource)) {
            String json;
            if (in != null) {
                json = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
            } else {
                Path path = Paths.get(resource);
                json = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            }
            Store.get().load(json);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** Forgets all views, page caches, stored records and sent messages. */
    public static void reset() {
        VIEWS.clear();
        PageCache.clearAll();
        Store.get().clear();
        kd.bos.servicehelper.message.MessageServiceHelper.clear();
    }
}
