/*
 * A Swing panel that lets the user edit a sequence identifier's namespace, accession, version and
 * name in four text fields, passing each edit straight into the owning RichIdentifierEditor. The
 * constructor fills the fields from the editor's current value and tells the property environment
 * that validation is needed. Key-release handlers then call the editor's setters as the user
 * types, so the editor collects the pending changes. When the environment reports the valid state,
 * propertyChange commits them by rebuilding the value and setting it back on the editor.
 */
package org.taldavik.ibe.seqcore.sequences;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.openide.explorer.propertysheet.PropertyEnv;

class RichIdentifierCustomEditor extends javax.swing.JPanel implements PropertyChangeListener {

    /**
     * Read by every key handler at the moment a key is released, so it must be set before any
     * typing can happen; the constructor assigns it right after building the form.
     */
    private RichIdentifierEditor editor;

    /** Creates new form RichIdentifierCustomEditor
     * @param env environment for this editor
     */
    public RichIdentifierCustomEditor(RichIdentifierEditor editor, PropertyEnv env) {
        // Must run first, because it creates the text fields that the following lines fill in.
        initComponents();
        this.editor = editor;
        // Filling the fields with setText fires no key events, so the editor's setters are not
        // called and its pending-change state stays untouched; a null value leaves all four fields
        // empty.
        RichIdentifier id = (RichIdentifier)editor.getValue();
        if (id != null) {
            spaceField.setText(id.getNamespace().getName());
            accessionField.setText(id.getAccession());
            // The int version is shown as decimal text, so 2 becomes "2", which the version
            // handler later parses back.
            versionField.setText(String.valueOf(id.getVersion()));
            nameField.setText(id.getName());
        }
        // Marking the state as needing validation lets the environment report a later state
        // change, which propertyChange listens for in order to commit the edits.
        env.setState(PropertyEnv.STATE_NEEDS_VALIDATION);
        env.addPropertyChangeListener(this);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        spaceField = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        accessionField = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        versionField = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        nameField = new javax.swing.JTextField();
        defaultButton = new javax.swing.JButton();

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Sequence Identifier", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 11)));
        jLabel1.setText("Name space:");

        // Each keystroke sends the trimmed namespace text to the editor, whose setter marks a
        // change only when the text differs from what it already holds.
        spaceField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                String space = spaceField.getText().trim();
                editor.setSpace(space);
            }
        });

        jLabel2.setText("Accession:");

        accessionField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                String acc = accessionField.getText().trim();
                editor.setAccession(acc);
            }
        });

        jLabel3.setText("Version:");

        // Text that is not a whole number, such as an empty field or "3a", makes parseInt throw.
        // The handler then beeps and returns, so the editor keeps its last valid version while the
        // bad text stays visible in the field.
        versionField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                String verS = versionField.getText().trim();
                int verI = 0;
                try {
                    verI = Integer.parseInt(verS);
                } catch (NumberFormatException nfe) {
                    evt.consume();
                    java.awt.Toolkit.getDefaultToolkit().beep();
                    return;
                }
                editor.setVersion(verI);
            }
        });

        jLabel4.setText("Name:");

        // Names are trimmed first, so only an inner space is refused: for "ab cd", indexOf returns
        // 2, the handler beeps, and the editor keeps its previous name.
        nameField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                String name = nameField.getText().trim();
                int copy = name.indexOf(' ');
                if (copy >= 0) {
                    evt.consume();
                    java.awt.Toolkit.getDefaultToolkit().beep();
                    return;
                }
                editor.setName(name);
            }
        });

        defaultButton.setText("Default");
        defaultButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // the default button currently has no action
            }
        });

        // The inner titled panel stacks the four label and field rows, with the labels
        // right-aligned in one column and the fields starting at 167 pixels wide and free to
        // stretch, followed by the button.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(17, 17, 17)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2)
                            .addComponent(jLabel3)
                            .addComponent(jLabel4))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(spaceField, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE)
                            .addComponent(accessionField, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE)
                            .addComponent(nameField, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE)
                            .addComponent(versionField, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(defaultButton)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(spaceField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(accessionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(versionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(defaultButton))
        );

        // The outer layout places the titled panel at full width between container gaps and leaves
        // any extra height below it.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Commits the pending edits once the environment moves to the valid state. getValue rebuilds
     * the identifier from the editor's changed fields, and passing that result to setValue stores
     * it and fires a change to the editor's listeners. Other property names and other states are
     * ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String prop = evt.getPropertyName();

        if (PropertyEnv.PROP_STATE.equals(prop)) // NOI18N
        {
            if (evt.getNewValue() == PropertyEnv.STATE_VALID) {
                editor.setValue(editor.getValue());
            }
        }
    }
    private javax.swing.JTextField accessionField;
    private javax.swing.JButton defaultButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JTextField nameField;
    private javax.swing.JTextField spaceField;
    private javax.swing.JTextField versionField;
    static final long serialVersionUID = 200606072144000L;
}
