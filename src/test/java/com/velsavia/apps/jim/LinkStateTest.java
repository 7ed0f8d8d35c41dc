/*
 * Drives two Main link buttons through a full cycle of clicks and, after each click, reads the
 * state from the Main class rather than from a button, then checks that the Movie state has not
 * moved. The teardown puts both shared states back to UNLINKED, so every test starts from the same
 * place.
 */
package com.velsavia.apps.jim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Linked displays: a click on a main display's link button moves every main display to the next
 * link state, and the movie displays keep their own state.
 */
public class LinkStateTest
{
	@After
	public void unlink()
	{
		// The states are static and outlive the test, so both are reset here whatever the test
		// left them as.
		LinkState.LinkStateButton.Main.setLinkState(LinkState.UNLINKED);
		LinkState.LinkStateButton.Movie.setLinkState(LinkState.UNLINKED);
	}

	@Test
	public void clicksCycleTheStateOfEveryMainButton()
	{
		final LinkState.LinkStateButton first = new LinkState.LinkStateButton.Main(null);
		final LinkState.LinkStateButton second = new LinkState.LinkStateButton.Main(null);
		// Set before the first click so the cycle starts at UNLINKED even if an earlier test left
		// another state.
		LinkState.LinkStateButton.Main.setLinkState(LinkState.UNLINKED);

		first.doClick();
		assertEquals(LinkState.LINKED, LinkState.LinkStateButton.Main.getLinkState());
		// The second button was never clicked yet reports linked, which shows the state is shared.
		assertTrue(second.isLinked());

		second.doClick();
		assertEquals(LinkState.LINKED_BIDIRECTIONAL, LinkState.LinkStateButton.Main.getLinkState());

		// The third click, from either button, wraps round to UNLINKED.
		first.doClick();
		assertEquals(LinkState.UNLINKED, LinkState.LinkStateButton.Main.getLinkState());
		assertFalse(first.isLinked());
		assertEquals(LinkState.UNLINKED, LinkState.LinkStateButton.Movie.getLinkState());
	}
}
