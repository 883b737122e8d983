package cyvarel;

import java.awt.event.ActionEvent;

/**
 * Sends End button events to the panel; the panel reference never changes.
 */
class ESPDatascopeJPanelEndListener
        implements java.awt.event.ActionListener
{
    private final ESPDatascopeJPanel df;

    ESPDatascopeJPanelEndListener (ESPDatascopeJPanel adaptee)
    {
        this.df = adaptee;
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
        df.jButtonEnd_actionPerformed (e);
    }
}
