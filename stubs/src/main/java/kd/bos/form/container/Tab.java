/*
 * Stand-in for the platform, not the platform: a tab control; the current tab starts at its first item.
 */
package kd.bos.form.container;

public class Tab extends Container {
    private String currentTab;

    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            currentTab = getItems().get(0).getKey();
        }
        return currentTab;
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
        record("selectTab:" + tabKey);
    }

    public void activeTab(String tabKey) {
        selectTab(tabKey);
    }
}
