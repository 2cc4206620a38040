package com.cyroro.idldt.internal.ui;

/**
 * A view whose contents are filtered by the text of a FilteredTextContributionItem.
 */
public interface IComboFilterer
{
	/**
	 * Called with the filter text each time it changes; an empty text means no filter.
	 */
	public void updateFilter(String filter);
}
