/*
 * Shows an undecorated progress dialog that switches to the Synth look and feel while it exists
 * and restores the system look and feel when disposed; callers drive it through updateBar.
 */
package com.torvodor.viewer.ui;

import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog {
    JProgressBar m_progressBar;
    public ProgressDialog(AbstractSeriesWindow component, String titleString, int min, int max) {
        // The dialog's parent frame comes from five steps up the component's owner chain.
        super(component.getOwner().getOwner().getOwner().getOwner().getOwner().getCurrentFrame());
        LookAndFeelManager.setSynthLookAndFeel();
        setLocationRelativeTo(component);
        JPanel contentPane=new JPanel();
        m_progressBar=new JProgressBar();
        // Any negative min or non-positive max, such as 0 and 0, gives an indeterminate bar over 0
        // to 100.
        if(min<0||max<=0){
            //indeterminate panel
            m_progressBar.setMinimum(0);
            m_progressBar.setMaximum(100);
            m_progressBar.setIndeterminate(true);
        }else{
            m_progressBar.setMinimum(min);
            m_progressBar.setMaximum(max);
            m_progressBar.setIndeterminate(false);
        }
        contentPane.add(m_progressBar);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setContentPane(contentPane);
        setUndecorated(true);
        pack();
        setVisible(true);
    }
    public void updateBar(int newValue){
        // A negative value turns the bar indeterminate and leaves the last value unchanged.
        if(newValue<0)
            m_progressBar.setIndeterminate(true);
        else{
            m_progressBar.setIndeterminate(false);
            m_progressBar.setValue(newValue);
        }
    }
    
    /**
     * The look and feel is only restored here, so every dialog must be disposed.
     */
    public void dispose() {
        super.dispose();
        LookAndFeelManager.resetSystemLookAndFeel();
    }
}
