package cyvarel;

import java.awt.event.ActionEvent;

/**
 * Sends Rewind button events to the panel; a null adaptee fails only on click.
 */
class ESPDatascopeJPanelRewindListener
        implements java.awt.event.ActionListener
{
    private final ESPDatascopeJPanel df;

    ESPDatascopeJPanelRewindListener (ESPDatascopeJPanel adaptee)
    {
        this.df = adaptee;
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
        df.jButtonRewind_actionPerformed (e);
    }
}
