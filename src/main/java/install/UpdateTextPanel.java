/*
 * AWT panel whose insets are one pixel at top and bottom and caller-chosen at left and right, so
 * the layout manager it wraps places its children inside those margins.
 */
package install;

import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

class UpdateTextPanel extends Panel
{
	private int		leftInset;
	private int		rightInset;

	public java.awt.Insets getInsets()
	{
		return new java.awt.Insets(1, leftInset, 1, rightInset);
	}

	private UpdateTextPanel() { }
	private UpdateTextPanel(LayoutManager lm) { }
    public UpdateTextPanel(LayoutManager layout, int left, int right)
    {
		super(layout);
		leftInset = left;
		rightInset = right;
    }
}
// UpdateTextPanel
