/*
 * Fixes OverlapTester's limits with points just inside and just outside each one: flake against
 * flake, touch against flake, and point against rectangle.
 */
package com.pelvolix.snow.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Rectangle;

import org.junit.Test;

public class OverlapTesterTest {
	@Test
	public void flakesOverlapWhileCloserThanTheirWidthsTogether() {
		GameObject a = new GameObject(100, 100, 14);
		// Both widths are 14: centres 27.9 apart overlap, 28 apart (14 + 14) do not, so the limit
		// is strict.
		assertTrue(OverlapTester.overlaped(a, new GameObject(127.9f, 100, 14)));
		assertFalse(OverlapTester.overlaped(a, new GameObject(128, 100, 14)));
		// Diagonal offsets show straight-line distance: 19,19 is about 26.9 and overlaps, while
		// 20,20 is about 28.3 and does not.
		assertTrue(OverlapTester.overlaped(a, new GameObject(119, 119, 14)));
		assertFalse(OverlapTester.overlaped(a, new GameObject(120, 120, 14)));
	}

	@Test
	public void aTouchHitsInsideTheWidthOnly() {
		GameObject a = new GameObject(100, 100, 14);
		assertTrue(OverlapTester.overlapTouched(a, 113.9f, 100));
		assertFalse(OverlapTester.overlapTouched(a, 114, 100));
		// 110,110 is about 14.1 away, past the width, though each axis alone lies within it.
		assertFalse(OverlapTester.overlapTouched(a, 110, 110));
	}

	@Test
	public void rectanglesHoldTheirEdges() {
		Rectangle r = new Rectangle(10, 20, 100, 40);
		// Both corners, 10,20 and 110,60 (x plus width, y plus height), count as inside.
		assertTrue(OverlapTester.pointInRectangle(r, 10, 20));
		assertTrue(OverlapTester.pointInRectangle(r, 110, 60));
		assertFalse(OverlapTester.pointInRectangle(r, 110.1f, 60));
		assertFalse(OverlapTester.pointInRectangle(r, 50, 19.9f));
	}
}
