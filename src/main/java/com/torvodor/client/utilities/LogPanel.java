/*
 * Shows a logger's messages live in a read-only text area: the constructor attaches an appender to
 * getLogger() that formats each event and queues its text onto the Swing event thread.
 */
package com.torvodor.client.utilities;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A panel, titled by getPanelTitle(), that shows the messages logged to the logger of
 * getLogger() from its creation on.
 */
public abstract class LogPanel extends JPanel
{
    private final JTextArea itsTextArea = new JTextArea();

    /**
     * Both abstract methods are called here, before subclass fields are initialised, so
     * implementations must not depend on them.
     */
    public LogPanel()
    {
        super(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(getPanelTitle()));
        itsTextArea.setEditable(false);
        add(new JScrollPane(itsTextArea), BorderLayout.CENTER);
        // The layout is applied inside append itself, which is why requiresLayout answers false.
        final PatternLayout aLayout = new PatternLayout("%d{ABSOLUTE} %-5p [%c{1}] %m%n");
        getLogger().addAppender(new AppenderSkeleton()
        {
            protected void append(LoggingEvent theEvent)
            {
                final String aText = aLayout.format(theEvent);
                // Logging may happen on any thread, so the text area is only touched through the
                // event queue.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        itsTextArea.append(aText);
                    }
                });
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        });
    }

    /**
     * @return the logger whose messages the panel shows.
     */
    public abstract Logger getLogger();

    /**
     * @return the title of the panel.
     */
    public abstract String getPanelTitle();

    private static final long serialVersionUID = 1L;
}
