/*
 * Creates the tray icon (when the GUI config enables it and the platform supports it) and a lazily
 * built frame, doing all Swing work on the event thread. showFrame builds the frame once, then
 * refresh refills the status label and rule table from the server context. ruleIds is kept
 * parallel to the table rows so a selected row maps back to its rule. stopServer runs the stop
 * action, then disposes the frame and removes the tray icon.
 */
package com.talnevik.autosync.gui;

import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.gui.cfg.GuiConfig;
import com.talnevik.autosync.server.ClientStatus;
import com.talnevik.autosync.server.ServerMain;
import com.talnevik.autosync.server.ServerStatus;
import com.talnevik.autosync.server.SyncSrvContext;
import com.talnevik.autosync.server.SyncSrvContext.RuleId;
import com.talnevik.toolkit.IP;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Admin GUI of a server that is not headless: an optional tray icon, and a frame with the server
 * status and the rules the server knows.
 */
public class AdminGuiManager {

    private static final Log log = Logr.get(AdminGuiManager.class);

    private final SyncSrvContext ctx;
    private final Runnable stop;

    /**
     * Entry i is the rule shown in table row i; refresh clears and fills both together.
     */
    private final List<RuleId> ruleIds = new ArrayList<>();
    /**
     * The frame and its widgets stay null until the first showFrame call builds them.
     */
    private JFrame frame;
    private JLabel status;
    private DefaultTableModel rules;
    private JTable table;
    /**
     * Null when no icon was added or adding failed; stopServer checks for this.
     */
    private TrayIcon trayIcon;

    public AdminGuiManager(SyncSrvContext ctx, Runnable stop) {
        this.ctx = ctx;
        this.stop = stop;
        // The config is read once, here; the tray icon is added later on the event thread.
        if (loadConfig().showTrayIcon && SystemTray.isSupported()) {
            SwingUtilities.invokeLater(this::addTrayIcon);
        }
    }

    public void showFrame() {
        SwingUtilities.invokeLater(() -> {
            // The frame closes with DISPOSE_ON_CLOSE, and a disposed frame can be shown again, so
            // it is built only once.
            if (frame == null) {
                frame = buildFrame();
            }
            refresh();
            frame.setVisible(true);
            frame.toFront();
        });
    }

    private static GuiConfig loadConfig() {
        try {
            return GuiConfig.load(ServerMain.getDefaultPath("autosync_gui.properties").toFile());
        } catch (FileNotFoundException e) {
            return new GuiConfig();
        } catch (Exception e) {
            log.w("Failed to load GUI configuration, using defaults.", e);
            return new GuiConfig();
        }
    }

    private void addTrayIcon() {
        // A 16x16 green circle drawn at runtime; setImageAutoSize scales it to the tray.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2e7d32));
        g.fillOval(1, 1, 14, 14);
        g.dispose();

        PopupMenu menu = new PopupMenu();
        MenuItem open = new MenuItem("Open");
        open.addActionListener(e -> showFrame());
        MenuItem stopItem = new MenuItem("Stop server");
        stopItem.addActionListener(e -> stopServer());
        menu.add(open);
        menu.add(stopItem);

        trayIcon = new TrayIcon(image, ServerMain.NAME, menu);
        trayIcon.setImageAutoSize(true);
        trayIcon.addActionListener(e -> showFrame());
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException e) {
            log.w("Failed to add tray icon.", e);
            // Cleared so stopServer does not remove an icon that was never added.
            trayIcon = null;
        }
    }

    private JFrame buildFrame() {
        JFrame f = new JFrame(ServerMain.NAME);
        // Closing the window only hides the GUI; only stopServer runs the stop action.
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        status = new JLabel();
        status.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        rules = new DefaultTableModel(new Object[]{"Client", "Rule", "Server dir", "Last sync"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(rules);
        // Single selection, so deleteSelectedRule always acts on exactly one rule.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JButton refresh = new JButton("Refresh");
        refresh.addActionListener(e -> refresh());
        JButton delete = new JButton("Delete rule");
        delete.addActionListener(e -> deleteSelectedRule());
        JButton stopButton = new JButton("Stop server");
        stopButton.addActionListener(e -> stopServer());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(refresh);
        buttons.add(delete);
        buttons.add(stopButton);

        f.add(status, BorderLayout.NORTH);
        f.add(new JScrollPane(table), BorderLayout.CENTER);
        f.add(buttons, BorderLayout.SOUTH);
        f.setSize(720, 400);
        f.setLocationRelativeTo(null);
        return f;
    }

    private void refresh() {
        ServerStatus s = ctx.getSrvStatus();
        // HTML lets the label break its lines with br tags.
        status.setText("<html>Name: " + s.hostname + "<br>Id: " + s.serverId
                + "<br>Address: " + IP.toIPv4String(s.ip)
                + "<br>Port: " + s.port + "<br>TLS port: " + s.tlsPort + "</html>");

        ruleIds.clear();
        rules.setRowCount(0);
        for (RuleId id : ctx.getRuleIds()) {
            SyncRule rule = ctx.getRule(id.getClientId(), id.getRuleId());
            // A rule that no longer loads is skipped in both lists, so rows and ids stay aligned.
            if (rule == null) continue;
            ClientStatus client = ctx.getClient(id.getClientId());
            long last = rule.getLastSyncTime();
            ruleIds.add(id);
            rules.addRow(new Object[]{
                    client != null ? client.name : Long.toHexString(id.getClientId()),
                    rule.name,
                    rule.serverDir,
                    last > 0 ? new Date(last) : "never"});
        }
    }

    private void deleteSelectedRule() {
        int row = table.getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected.
        if (row < 0) return;
        ctx.deleteRule(ruleIds.get(row));
        // Rebuilt because deleting shifts every later row index.
        refresh();
    }

    private void stopServer() {
        // Runs on the thread that handled the click, usually the event thread, so the frame and
        // tray are cleaned up only after stop returns.
        stop.run();
        if (frame != null) {
            frame.dispose();
        }
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
    }
}
