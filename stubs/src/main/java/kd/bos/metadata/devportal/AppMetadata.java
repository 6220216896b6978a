// Stand-in for the Kingdee Cosmic platform: an app's metadata with its menus.
package kd.bos.metadata.devportal;

import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.AbstractMetadata;

public class AppMetadata extends AbstractMetadata {
    private final List<AppMenuElement> appMenus;

    public AppMetadata(String id, List<AppMenuElement> appMenus) {
        setId(id);
        this.appMenus = appMenus;
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }
}
