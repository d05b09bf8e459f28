/*
 * Keeps an editable copy of a key mapping beside the untouched original. Cancel rolls the edits
 * back, and save passes on a copy only when something changed.
 */
package com.lorrorex.games;

import java.util.Arrays;

final class ControllerMappingDraft
{
	private final int[] original, edited;
	private boolean active = true;

	ControllerMappingDraft(int[] keys)
	{
		original = keys.clone();
		edited = keys.clone();
	}

	int[] keys()
	{
		// This is the live array, not a copy, so callers' edits land directly in the draft.
		return edited;
	}

	void cancel()
	{
		System.arraycopy(original, 0, edited, 0, original.length);
		active = false;
	}

	void save(Saver saver)
		throws Exception
	{
		if (!active)
			throw new IllegalStateException("Rascunho encerrado");
		if (!Arrays.equals(original, edited))
			saver.save(edited.clone());
		active = false;
	}

	interface Saver
	{
		void save(int[] keys)
			throws Exception;
	}
}
