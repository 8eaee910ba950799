/*
 * Stand-in for the platform, not the platform: the layout of an entry grid, its columns and paging.
 * Its runtime control is an EntryGrid over the entry it names.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.container.ContainerAp;

public class EntryAp extends ContainerAp {
    private boolean showSeq;
    private boolean splitPage;
    private int pageRow;
    private String pageType;
    private EntryEntity entry;

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setEntry(EntryEntity entry) {
        this.entry = entry;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("entryKey", entry == null ? getKey() : entry.getKey());
        map.put("showSeq", showSeq);
        map.put("splitPage", splitPage);
        map.put("pageRow", pageRow);
        map.put("pageType", pageType);
        return map;
    }

    @Override
    protected Container createRuntimeContainer() {
        EntryGrid grid = new EntryGrid();
        grid.setEntryKey(entry == null ? getKey() : entry.getKey());
        grid.setSplitPage(splitPage);
        grid.setPageRow(pageRow);
        return grid;
    }
}
