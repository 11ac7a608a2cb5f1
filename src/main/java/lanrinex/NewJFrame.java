/*
 * Builds the Swing window where a URL is typed and handed to lanriNex, then offers the proposed
 * file name in a save dialog. Pressing Download locks the button and URL field and passes the text
 * to lanriNex.getTitle. chooseFilename later shows a modal save dialog: on Save it passes the
 * chosen absolute path to lanriNex.download, and on cancel it calls reEnable to unlock the
 * controls. The package-visible component fields let other code in the package update the progress
 * bar and ETA field and read the controls' state.
 */
package lanrinex;

/**
 * The main window: a URL field with its Download button, the progress bar and the ETA field.
 */
public class NewJFrame extends javax.swing.JFrame {

    /**
     * Receives every user request; it is set once, in the constructor.
     */
    private final LanriNex lanriNex;

    /**
     * Creates new form NewJFrame
     */
    public NewJFrame(LanriNex lanriNex) {
        this.lanriNex = lanriNex;
        initComponents();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jTextField1 = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();
        jProgressBar1 = new javax.swing.JProgressBar();
        jTextField2 = new javax.swing.JTextField();

        // Closing the window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("LanriNex");

        jButton1.setText("Download");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        // Display only: the user cannot type into it.
        jTextField2.setEditable(false);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Two columns: the URL field and progress bar start at 400 pixels wide and stretch, and
        // the button and ETA field sit to their right.
        layout.setHorizontalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup()
                .addComponent(jTextField1, 0, 400, Short.MAX_VALUE)
                .addComponent(jProgressBar1, 0, 400, Short.MAX_VALUE))
            .addGroup(layout.createParallelGroup()
                .addComponent(jButton1)
                .addComponent(jTextField2))
        );
        // The first row lines up the field and button by text baseline, and the second row centres
        // the bar against the ETA field.
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(jTextField1)
                .addComponent(jButton1))
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                .addComponent(jProgressBar1)
                .addComponent(jTextField2))
        );

        pack();
    }// </editor-fold>

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        // Both stay disabled until reEnable, so a second request cannot start while one is
        // pending.
        jButton1.setEnabled(false);
        jTextField1.setEnabled(false);
        lanriNex.getTitle(jTextField1.getText());
    }

    /**
     * Runs on the thread that looked up the name; on Save, the download blocks that same thread.
     */
    void chooseFilename(String url, String filename) {
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser() {
            /**
             * On Save, Swing takes a new name holding "[", as the downloader's names do, for a
             * pattern to filter by; such a name without "*" or "?" is saved instead.
             */
            @Override
            public void setFileFilter(javax.swing.filechooser.FileFilter filter) {
                // Filters already in the chooser's list, such as its built-in ones, and true
                // wildcard patterns go to super unchanged. A typed "clip [clip].mp4" is not in the
                // list and has no "*" or "?", so it becomes a file in the current directory and is
                // approved at once.
                if (filter != null && !java.util.Arrays.asList(getChoosableFileFilters()).contains(filter)
                        && !filter.getDescription().contains("*") && !filter.getDescription().contains("?")) {
                    setSelectedFile(new java.io.File(getCurrentDirectory(), filter.getDescription()));
                    approveSelection();
                } else {
                    super.setFileFilter(filter);
                }
            }
        };
        // With no proposed name the chooser opens with nothing selected.
        if (filename != null) {
            chooser.setSelectedFile(new java.io.File(filename));
        }
        // Blocks until the dialog closes, because the save dialog is modal.
        if (chooser.showSaveDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
            lanriNex.download(url, chooser.getSelectedFile().getAbsolutePath());
        } else {
            // Cancel and ERROR_OPTION both land here, which returns the window to its idle state.
            reEnable();
        }
    }

    void reEnable() {
        jButton1.setEnabled(true);
        jTextField1.setEnabled(true);
    }

    // Variables declaration - do not modify
    javax.swing.JButton jButton1;
    javax.swing.JProgressBar jProgressBar1;
    javax.swing.JTextField jTextField1;
    javax.swing.JTextField jTextField2;
    // End of variables declaration
}
