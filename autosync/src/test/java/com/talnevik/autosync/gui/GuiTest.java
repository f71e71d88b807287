/*
 * Exercises the Swing dialogs and the admin frame as a user would: it finds components in showing
 * windows and clicks them on the event thread, while blocking calls run elsewhere. Each display
 * test is skipped when the environment is headless. waitForWindow polls for a window, find
 * searches the component tree, click presses a button by its text, and ask runs a dialog's
 * blocking get on a pool thread so the test can answer it.
 */
package com.talnevik.autosync.gui;

import com.talnevik.autosync.SyncMode;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.TestEnv;
import com.talnevik.autosync.gui.cfg.GuiConfig;
import com.talnevik.autosync.server.ClientStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The Swing parts, answered as a user would; they need a display (Xvfb in CI).
 */
class GuiTest {

    @TempDir
    Path dir;

    private static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), for a showing window of the type,
        // then fails.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) return type.cast(w);
            }
            Thread.sleep(50);
        }
        return fail("no " + type.getSimpleName() + " shown");
    }

    /**
     * Searches depth-first over child components and returns the first match in component order,
     * or null if there is none.
     */
    private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && p.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container sub) {
                T found = find(sub, type, p);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(Container c, String text) throws Exception {
        // Runs on the event dispatch thread and returns only after the click handler has finished.
        SwingUtilities.invokeAndWait(() -> find(c, AbstractButton.class, b -> text.equals(b.getText())).doClick());
    }

    private static CompletableFuture<Object> ask(PasswordDialog dialog) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // get blocks until the dialog is answered, so it can't run on the test thread that
                // answers it.
                return dialog.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void passwordDialogGivesTheTypedPasswordOrNullOnCancel() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        CompletableFuture<Object> answer = ask(PasswordDialog.create());
        JDialog d = waitForWindow(JDialog.class);
        assertNotNull(find(d, JLabel.class, l -> l.getText().startsWith("Please enter a new password")));
        SwingUtilities.invokeAndWait(() -> find(d, JPasswordField.class, f -> true).setText("pw"));
        click(d, "OK");
        // OK yields the typed text and disposes the dialog.
        assertEquals("pw", answer.get(10, TimeUnit.SECONDS));
        assertFalse(d.isDisplayable());

        CompletableFuture<Object> cancelled = ask(PasswordDialog.createForPasswordChange());
        click(waitForWindow(JDialog.class), "Cancel");
        // Cancel on the password-change dialog yields null.
        assertNull(cancelled.get(10, TimeUnit.SECONDS));
    }

    @Test
    void adminFrameShowsTheServerDeletesARuleAndStops() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        try (TestEnv env = new TestEnv(dir).start()) {
            // One client with one rule, so the frame's table has a single row that reads phone and
            // photos.
            ClientStatus client = env.ctx.createClient("phone", (short) 7);
            env.ctx.setRule(client.id, new SyncRule(1, 1, "photos", UUID.randomUUID(), "/sdcard/photos",
                    "photos", SyncMode.MIRROR, true, true, false, new String[0]));
            AtomicBoolean stopped = new AtomicBoolean();
            // The callback only records that the frame asked the server to stop.
            new AdminGuiManager(env.ctx, () -> stopped.set(true)).showFrame();

            JFrame f = waitForWindow(JFrame.class);
            JTable[] table = new JTable[1];
            SwingUtilities.invokeAndWait(() -> {
                assertNotNull(find(f, JLabel.class, l -> l.getText().contains(env.ctx.getId().toString())));
                table[0] = find(f, JTable.class, t -> true);
                assertEquals("phone", table[0].getValueAt(0, 0));
                assertEquals("photos", table[0].getValueAt(0, 1));
                table[0].setRowSelectionInterval(0, 0);
            });
            click(f, "Delete rule");
            // Deleting the selected rule must remove it from the context and from the table.
            assertTrue(env.ctx.getRuleIds().isEmpty());
            SwingUtilities.invokeAndWait(() -> assertEquals(0, table[0].getRowCount()));

            click(f, "Stop server");
            assertTrue(stopped.get());
            // Stop server must call the stop callback and dispose the frame.
            assertFalse(f.isDisplayable());
        }
    }

    @Test
    void guiConfigIsSavedAndLoaded() throws Exception {
        GuiConfig cfg = new GuiConfig();
        cfg.showTrayIcon = false;
        GuiConfig.save(cfg, dir.resolve("gui.properties").toFile());
        // showTrayIcon set to false must survive a save and a load through the properties file.
        assertFalse(GuiConfig.load(dir.resolve("gui.properties").toFile()).showTrayIcon);
    }
}
