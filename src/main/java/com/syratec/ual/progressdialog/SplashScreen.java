package com.syratec.ual.progressdialog;

import com.syratec.ual.StringConstants;
import com.syratec.util.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalProgressBarUI;

import org.apache.log4j.Level;

class SplashScreen extends JWindow{
 
    private static final Logger LOG = new Logger(SplashScreen.class);
    
    private final JButton tryAgainButton;
    private final JButton cancelButton;
    private final JProgressBar progressBar;
    private final JLabel label;
    private final int maxProgressValue;
    private final int labelWidth, labelHeight;
    private static final int STATUS_PREFERRED_HEIGHT = 23;
    private static final int STATUS_TOP_PAD = 0;
    private static final int STATUS_LEFT_PAD = 4;
    private static final int STATUS_BOTTOM_PAD = 3;
    private static final int STATUS_RIGHT_PAD = 3;
    private static final String BUTTON_TRY_AGAIN = "Try Again";
    private static final String BUTTON_CANCEL = "Cancel";
    private static final int VERSION_STRING_X0 = 134;
    private static final int VERSION_STRING_Y0 = 169;
    private static final int COPYRIGHT_STRING_X0 = 130;
    private static final int COPYRIGHT_STRING_Y0 = 189;
    
    private static final Insets INSETS = new Insets(0, 0, 1, 3);
    private static final Insets TRY_INSETS = new Insets(0, 0, 1, 3);
    private static final Font FONT = new Font("Tahoma", Font.PLAIN, 9);

    /**
     * max becomes the progress bar's upper bound; the image's own size is stored before any layout
     * happens.
     */
    public SplashScreen(ImageIcon splashImage, final ActionListener tryAgainActionListener, int max, final String copyright, final String version) {
        LOG.entering("<init>", splashImage, max, copyright, version);
        this.maxProgressValue = max;
        labelWidth = splashImage.getIconWidth();
        labelHeight = splashImage.getIconHeight();
               
        label = new JLabel();
        label.setFont(FONT);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.add(label);
        labelPanel.setOpaque(false);
        
        // First resets the display to a downloading state at 0 with Try Again hidden, then
        // forwards the click to the caller's listener.
        tryAgainButton = new JButton(new AbstractAction(BUTTON_TRY_AGAIN){
            @Override
            public void actionPerformed(ActionEvent ae) {
                LOG.entering("actionPerformed", ae);
                //this is try again action
                updateSplashScreen(StringConstants.TEXT_DOWNLOADING, 0, false, null, null, null);
                tryAgainActionListener.actionPerformed(ae);
            }
        });
        tryAgainButton.setFont(FONT);
        cancelButton = new JButton(new AbstractAction(BUTTON_CANCEL){
            @Override
            public void actionPerformed(ActionEvent ae) {
                LOG.entering("actionPerformed", ae);
                // Disposing fires windowClosed to any registered window listener.
                dispose();
            }
        });
        cancelButton.setFont(FONT);
        progressBar = new JProgressBar(0, maxProgressValue);
        // Forces the Metal bar UI whatever look and feel is installed.
        progressBar.setUI(new MetalProgressBarUI());
        progressBar.setBorderPainted(false);
        // The painted string is where the status text appears; updateSplashScreen sets it with
        // setString.
        progressBar.setStringPainted(true);
        progressBar.setVisible(true);
        
        // Draws the text on top after the normal icon painting.
        final JLabel splashLabel = new JLabel(splashImage) {
            @Override
            public void paint(Graphics g) {
              super.paint(g);  
              g.setColor(Color.BLACK);
              g.setFont(FONT);
              
              int width = getIcon().getIconWidth();
              int height = getIcon().getIconHeight();
              
              // The icon is centered in the label, so text offsets are measured from the icon's
              // corner; a label 2 px wider than the icon gives x0 = 1.
              int x0 = (getWidth() - width) >> 1;
              int y0 = (getHeight() - height) >> 1;
              
              g.drawString(version, x0 + VERSION_STRING_X0, y0 + VERSION_STRING_Y0);
              
              Graphics2D g2 = (Graphics2D)g;
              FontRenderContext context = g2.getFontRenderContext();
              Rectangle2D bounds = new TextLayout(copyright, g.getFont(), context).getBounds();            
              
              g.drawString(copyright, x0 + COPYRIGHT_STRING_X0 - (int)Math.round(bounds.getWidth() / 2.0), y0 + COPYRIGHT_STRING_Y0);
              
            }
        };
        splashLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
                
        JPanel glassPanel = new JPanel();
        progressBar.setOpaque(false);
        progressBar.setBorder(BorderFactory.createEmptyBorder(STATUS_TOP_PAD, STATUS_LEFT_PAD, STATUS_BOTTOM_PAD, STATUS_RIGHT_PAD));
        // Keeps the default width but fixes the height at 23 px; the buttons below get 21 px.
        progressBar.setPreferredSize(new Dimension(progressBar.getPreferredSize().width, STATUS_PREFERRED_HEIGHT));
        
        cancelButton.setPreferredSize(new Dimension(cancelButton.getPreferredSize().width, STATUS_PREFERRED_HEIGHT - 2));
        tryAgainButton.setPreferredSize(new Dimension(tryAgainButton.getPreferredSize().width, STATUS_PREFERRED_HEIGHT - 2));
        glassPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        glassPanel.setOpaque(false);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.VERTICAL;
        c.gridx = 0;
        c.gridy = 0;
        // The glue in row 0 takes all spare height, pushing the status row down to the bottom
        // edge.
        c.weighty = 1.f;
        c.weightx = 0.f;
        glassPanel.add(Box.createVerticalGlue(), c);

        c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 1;
        c.weighty = 0.f;
        // The progress bar takes all spare width, and the buttons keep their preferred widths to
        // its right.
        c.weightx = 1.f;
        glassPanel.add(progressBar, c);
        c.gridx = 1;
        c.gridy = 1;
        c.weighty = 0.f;
        c.weightx = 0.f;
        c.insets = TRY_INSETS;
        glassPanel.add(tryAgainButton, c);
        c.gridx = 2;
        c.insets = INSETS;
        glassPanel.add(cancelButton, c);

        // The glass pane sits above the content pane, so the status row overlays the image without
        // adding to the window size.
        this.setGlassPane(glassPanel);
        this.getContentPane().add(splashLabel, BorderLayout.CENTER);
        
        glassPanel.setVisible(true);
    }

    /**
     * Returns at once; the queued updates run in call order, and a null argument leaves its part
     * unchanged.
     */
    public void updateSplashScreen(final String status, final Integer progressValue, 
            final Boolean tryAgainEnabled, final String cancelCaption, final Boolean waitingEnabled, final Boolean cancelEnabled){
        LOG.entering(Level.TRACE, "updateSplashScreen", status, progressValue, tryAgainEnabled, cancelCaption, waitingEnabled, cancelEnabled);
        
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (waitingEnabled != null){
                    progressBar.setIndeterminate(waitingEnabled);
                }
                
                // Checked after waitingEnabled, so the progress value wins. For example, progress
                // 0 with waiting true leaves the bar determinate at 0.
                if (progressValue != null){
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(progressValue);
                }
                if (status != null){
                    progressBar.setString(status);
                }
                if (tryAgainEnabled != null){
                    tryAgainButton.setVisible(tryAgainEnabled);
                }
                if (cancelCaption != null){
                    cancelButton.setText(cancelCaption);
                }
                if (cancelEnabled != null){
                    cancelButton.setVisible(cancelEnabled);
                }
            }
        });
    }

    public int getMaxValue(){
        return maxProgressValue;
    }
    
    public int getLabelWidth(){
        return labelWidth;
    }
    
    public int getLabelHeight(){
        return labelHeight;
    }
}
