package com.talnevik.autosync.gui;

import com.talnevik.autosync.server.ServerMain;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal dialog asking for the server password.
 */
public class PasswordDialog {

    private final String message;

    private PasswordDialog(String message) {
        this.message = message;
    }

    /**
     * For the first start, when no password is set yet.
     */
    public static PasswordDialog create() {
        return new PasswordDialog("Please enter a new password " +
                "(it will be requested at first connection of " +
                "your Android device):");
    }

    public static PasswordDialog createForPasswordChange() {
        return new PasswordDialog("Please enter a new password:");
    }

    /**
     * Shows the dialog and waits for the user's answer.
     *
     * @return the password, or null when the dialog is cancelled
     */
    public Object get() throws Exception {
        final String[] result = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            final JPasswordField field = new JPasswordField(20);
            JOptionPane pane = new JOptionPane(new Object[]{message, field},
                    JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            JDialog dialog = pane.createDialog(ServerMain.NAME);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    field.requestFocusInWindow();
                }
            });
            // modal: returns once the user has answered
            dialog.setVisible(true);
            dialog.dispose();
            if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
                result[0] = new String(field.getPassword());
            }
        });
        return result[0];
    }
}
