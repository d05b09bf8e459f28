/*
 * Groups controller endpoints into slots, one per physical controller, and compares each snapshot
 * with the previous one to find new controllers. Each USB endpoint starts a slot, and each Android
 * endpoint joins a free USB slot of the same family, preferring the pairing remembered from the
 * last update. update does nothing until enter has been called, and both enter and leave forget
 * all slots and pairings. Results go to a Display, either once per slot or as a count of generic
 * shows.
 */
package com.lorrorex.games;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ControllerNoticeState
{
	static final class Endpoint
	{
		final String key;
		final String family;
		final boolean usb;
		final boolean quiet;

		Endpoint(String key, String family, boolean usb, boolean quiet)
		{
			this.key = key;
			this.family = family;
			this.usb = usb;
			this.quiet = quiet;
		}
	}

	interface Display
	{
		default boolean perController()
		{
			return false;
		}
		default void recognized(Set<String> aliases, String family, boolean quiet) {}

		boolean show();

		void rememberFirstShown();
	}

	/**
	 * One controller as seen in a single update: the keys of every endpoint merged into it, and
	 * quiet if any of those endpoints was quiet.
	 */
	private static final class Slot
	{
		final String family;
		final Set<String> aliases = new HashSet<>();
		boolean quiet;

		Slot(Endpoint endpoint)
		{
			family = endpoint.family;
			add(endpoint);
		}

		void add(Endpoint endpoint)
		{
			aliases.add(endpoint.key);
			quiet |= endpoint.quiet;
		}
	}

	/**
	 * Maps each Android endpoint key to the USB key it was paired with in the last update. Only
	 * the latest round's pairings are kept here.
	 */
	private final Map<String, String> links = new HashMap<>();
	/**
	 * Maps each USB key to every Android key paired with it since enter. It is never trimmed
	 * between updates, so androidAliases still finds pairs after the USB endpoint is gone.
	 */
	private final Map<String, Set<String>> usbAliases = new HashMap<>();
	private List<Slot> previous = new ArrayList<>();
	private boolean active, firstShown;

	ControllerNoticeState(boolean firstShown)
	{
		this.firstShown = firstShown;
	}

	void enter()
	{
		active = true;
		previous.clear();
		links.clear();
		usbAliases.clear();
	}

	void leave()
	{
		active = false;
		previous.clear();
		links.clear();
		usbAliases.clear();
	}

	/**
	 * Prefix match; with ControllerNotices' usb:NAME# prefix this catches both usb:NAME#0 and
	 * usb:NAME#1.
	 */
	Set<String> androidAliases(String usbPrefix)
	{
		Set<String> aliases = new HashSet<>();
		for (Map.Entry<String, Set<String>> entry : usbAliases.entrySet())
			if (entry.getKey().startsWith(usbPrefix))
				aliases.addAll(entry.getValue());
		return aliases;
	}

	void update(List<Endpoint> endpoints, Display display)
	{
		if (!active)
			return;
		List<Slot> current = new ArrayList<>();
		Map<String, Slot> usbSlots = new LinkedHashMap<>();
		List<Endpoint> android = new ArrayList<>();
		for (Endpoint endpoint : endpoints)
		{
			if (endpoint.usb)
			{
				Slot slot = new Slot(endpoint);
				usbSlots.put(endpoint.key, slot);
				current.add(slot);
			}
			else
				android.add(endpoint);
		}
		// First pass: an Android endpoint keeps last round's USB slot when that slot still exists
		// with the same family and no other endpoint claimed it this round. A USB slot never takes
		// more than one Android endpoint.
		Set<Slot> claimed = new HashSet<>();
		Map<String, String> currentLinks = new HashMap<>();
		for (Iterator<Endpoint> it = android.iterator(); it.hasNext();)
		{
			Endpoint endpoint = it.next();
			String usbKey = links.get(endpoint.key);
			Slot slot = usbSlots.get(usbKey);
			if (slot != null && slot.family.equals(endpoint.family) && claimed.add(slot))
			{
				slot.add(endpoint);
				currentLinks.put(endpoint.key, usbKey);
				it.remove();
			}
		}
		// Second pass: each leftover Android endpoint takes the first unclaimed USB slot of its
		// family, in the order the endpoints were given, or else gets a slot of its own.
		for (Endpoint endpoint : android)
		{
			Slot slot = null;
			String usbKey = null;
			for (Map.Entry<String, Slot> entry : usbSlots.entrySet())
				if (!claimed.contains(entry.getValue()) &&
				    entry.getValue().family.equals(endpoint.family))
				{
					slot = entry.getValue();
					usbKey = entry.getKey();
					break;
				}
			if (slot == null)
				current.add(new Slot(endpoint));
			else
			{
				claimed.add(slot);
				slot.add(endpoint);
				currentLinks.put(endpoint.key, usbKey);
			}
		}
		links.clear();
		links.putAll(currentLinks);
		for (Map.Entry<String, String> entry : currentLinks.entrySet())
			usbAliases.computeIfAbsent(entry.getValue(), value -> new HashSet<>())
			          .add(entry.getKey());
		// Counts new slots that are not quiet. Each one yields a show call once the first notice
		// has been shown.
		int quiet = 0;
		Set<Slot> oldSlots = new HashSet<>();
		// A slot is old when it shares any key with a previous slot not yet matched. Each previous
		// slot matches at most one current slot.
		for (Slot slot : current)
		{
			Slot old = null;
			for (Slot candidate : previous)
				if (!oldSlots.contains(candidate) &&
				    !Collections.disjoint(slot.aliases, candidate.aliases))
				{
					old = candidate;
					break;
				}
			if (old != null)
			{
				oldSlots.add(old);
				if (display.perController())
					display.recognized(slot.aliases, slot.family, slot.quiet);
			}
			else
			{
				if (display.perController())
					display.recognized(slot.aliases, slot.family, slot.quiet);
				if (!slot.quiet)
					quiet++;
			}
		}
		previous = current;
		if (display.perController())
			return;
		// Before the first notice, any controller, even a quiet one, triggers one attempt, and it
		// counts only if show returns true. With no controllers nothing happens. After the first
		// notice, there is one show per new non-quiet slot.
		if (!firstShown && !current.isEmpty())
		{
			if (display.show())
			{
				firstShown = true;
				display.rememberFirstShown();
			}
		}
		else if (firstShown)
			for (; quiet > 0; quiet--)
				display.show();
	}
}
