/*
 * Holds the GUI settings and reads or writes them as a simple property file through the toolkit's
 * Props helpers.
 */
package com.talnevik.autosync.gui.cfg;

import com.talnevik.toolkit.cfg.Property;
import com.talnevik.toolkit.cfg.Props;

import java.io.File;

public class GuiConfig {

    /**
     * Starts as true on a new instance.
     */
    @Property
    public boolean showTrayIcon = true;

    public static GuiConfig load(File configFile) throws Exception {
        return Props.loadSimpleFormat(GuiConfig.class, null, configFile);
    }

    public static void save(GuiConfig config, File configFile) throws Exception {
        Props.writeSimpleFormat(config, null, configFile);
    }

}
