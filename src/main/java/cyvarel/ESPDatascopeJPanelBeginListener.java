package cyvarel;

import java.awt.event.ActionEvent;

/**
 * Sends Begin button events to the panel; the panel reference never changes.
 */
class ESPDatascopeJPanelBeginListener
        implements java.awt.event.ActionListener
{
    private final ESPDatascopeJPanel df;

    ESPDatascopeJPanelBeginListener (ESPDatascopeJPanel adaptee)
    {
        this.df = adaptee;
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
        df.jButtonBegin_actionPerformed (e);
    }
}
