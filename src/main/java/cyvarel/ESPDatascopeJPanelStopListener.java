package cyvarel;

import java.awt.event.ActionEvent;

/**
 * Sends Stop button events to the panel, passing the event on unchanged.
 */
class ESPDatascopeJPanelStopListener
        implements java.awt.event.ActionListener
{
    private final ESPDatascopeJPanel df;

    ESPDatascopeJPanelStopListener (ESPDatascopeJPanel adaptee)
    {
        this.df = adaptee;
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
        df.jButtonStop_actionPerformed (e);
    }
}
