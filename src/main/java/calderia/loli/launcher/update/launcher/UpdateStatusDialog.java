/*
 * Shows a small Swing window with a title, a detail line and a progress bar while the launcher
 * updates itself. show builds the window in a task on the event thread. Every later call goes
 * through onWindow, which also queues onto the event thread and does nothing until show's task has
 * set frame, so calls take effect only after show. Because invokeLater runs tasks in the order
 * they are submitted, a call made right after show still finds the window built. In a headless
 * environment both show and onWindow return at once.
 */
package calderia.loli.launcher.update.launcher;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Small Swing window for the self-update, which runs before JavaFX starts. Every call is handed
 * to the Swing event thread; without a display nothing is shown.
 */
public final class UpdateStatusDialog {
    /**
     * The bar runs from 0 to 1000, so progress is shown in tenths of a percent.
     */
    private static final int PROGRESS_MAX = 1000;

    /**
     * Set by show's task on the event thread and only read in tasks there; null until that task
     * has run.
     */
    private JFrame frame;
    private JLabel titleLabel;
    private JLabel detailLabel;
    private JProgressBar progressBar;

    public void show(String title, String detail) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            titleLabel = new JLabel(title);
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 15F));
            detailLabel = new JLabel(detail);
            progressBar = new JProgressBar(0, PROGRESS_MAX);
            // Stays indeterminate until updateProgress is given a known total or markCompleted
            // runs.
            progressBar.setIndeterminate(true);
            progressBar.setStringPainted(true);

            JPanel content = new JPanel(new BorderLayout(0, 8));
            content.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));
            JPanel labels = new JPanel(new BorderLayout(0, 4));
            labels.add(titleLabel, BorderLayout.NORTH);
            labels.add(detailLabel, BorderLayout.SOUTH);
            content.add(labels, BorderLayout.NORTH);
            content.add(progressBar, BorderLayout.SOUTH);

            frame = new JFrame("WLauncher");
            // The user cannot close the window; only close disposes it.
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.setResizable(false);
            frame.setContentPane(content);
            frame.setSize(420, 130);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /** A total that is unknown (zero or less) shows an indeterminate bar. */
    public void updateProgress(long downloaded, long total) {
        onWindow(frame -> {
            progressBar.setIndeterminate(total <= 0);
            if (total > 0) {
                // Example: 5,242,880 of 20,971,520 bytes gives 5,242,880 * 1000 / 20,971,520 =
                // 250, a quarter bar. The product is computed as a long before the int cast, and
                // min caps a download that passes its total at 1000.
                progressBar.setValue((int) Math.min(PROGRESS_MAX, downloaded * PROGRESS_MAX / total));
            }
        });
    }

    public void setState(String title, String detail) {
        onWindow(frame -> {
            titleLabel.setText(title);
            detailLabel.setText(detail);
        });
    }

    public void markCompleted() {
        onWindow(frame -> {
            progressBar.setIndeterminate(false);
            progressBar.setValue(PROGRESS_MAX);
        });
    }

    public void close() {
        onWindow(JFrame::dispose);
    }

    private void onWindow(Consumer<JFrame> action) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            // Drops actions queued before show's task has run, or when show was never called.
            if (frame != null) {
                action.accept(frame);
            }
        });
    }
}
