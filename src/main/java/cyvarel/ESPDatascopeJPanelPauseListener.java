package cyvarel;

import java.awt.event.ActionEvent;

/**
 * Sends Pause button events to the panel, passing the event on unchanged.
 */
class ESPDatascopeJPanelPauseListener
        implements java.awt.event.ActionListener
{
    private final ESPDatascopeJPanel df;

    ESPDatascopeJPanelPauseListener (ESPDatascopeJPanel adaptee)
    {
        this.df = adaptee;
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
        df.jButtonPause_actionPerformed (e);
    }
}
