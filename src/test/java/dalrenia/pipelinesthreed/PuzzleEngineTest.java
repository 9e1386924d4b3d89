/*
 * Checks the puzzle engine directly, with no screens. It covers four things: generated maps cover
 * the cube's net with paths of three or more adjacent cells; paths are drawn and cut on a
 * hand-built puzzle; makePath reports whether it succeeded; and map, inverseMap and getNeighbours
 * agree with the cube's geometry. The net is a 3n by 4n grid, and 6n² of its cells lie on the
 * cube.
 */
package dalrenia.pipelinesthreed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import org.junit.Test;

/** The engine's rules that the game rests on. */
public class PuzzleEngineTest {

	/**
	 * The cube's cells form a cross: columns n to 2n-1 at full height, plus rows n to 2n-1 at full
	 * width. For n = 2 that gives 16 + 12 - 4 = 24 cells, which is 6n². Cell (2,0) counts and
	 * (0,0) does not.
	 */
	static boolean playable(int n, int x, int y) {
		return (x >= n && x < 2 * n) || (y >= n && y < 2 * n);
	}

	static boolean neighbours(PuzzleEngine e, Point a, Point b) {
		// Asks only whether b is among a's neighbours. The map test checks the reverse.
		return Arrays.asList(e.getNeighbours(a.x, a.y)).contains(b);
	}

	@Test
	public void aGeneratedMapCoversEveryCellWithPathsOfThreeOrMore() {
		for (int n = 2; n <= 6; n++) {
			PuzzleEngine e = new PuzzleEngine(n, n % 3);
			while (!e.makePath(1000, false));
			int[][] seen = new int[3 * n][4 * n];
			for (ArrayList<Point> path : e.order) {
				assertTrue(path.size() >= 3);
				for (int i = 0; i < path.size(); i++) {
					Point p = path.get(i);
					assertTrue(playable(n, p.x, p.y));
					seen[p.x][p.y]++;
					if (i > 0) assertTrue(neighbours(e, path.get(i - 1), p));
				}
			}
			for (int x = 0; x < 3 * n; x++)
				for (int y = 0; y < 4 * n; y++)
					assertEquals(playable(n, x, y) ? 1 : 0, seen[x][y]);
			e.setAllPipes();
			e.prepare();
			// After setAllPipes and prepare, start_points for each pipeline holds its two ends.
			// Sets compare them without regard to order.
			for (int c = 0; c < e.order.size(); c++) {
				ArrayList<Point> path = e.order.get(c);
				assertEquals(new HashSet<Point>(Arrays.asList(path.get(0), path.get(path.size() - 1))),
						new HashSet<Point>(e.start_points.get(c)));
			}
		}
	}

	/** A hand-made 2 x 2 x 2 puzzle: pipeline 0 runs down the middle column, 1 beside it. */
	static PuzzleEngine smallPuzzle() {
		// n = 2 gives a 6 by 8 net whose middle columns are 2 and 3, so both pipelines lie on the
		// cube.
		PuzzleEngine e = new PuzzleEngine(2, 0);
		ArrayList<ArrayList<Point>> order = new ArrayList<ArrayList<Point>>();
		order.add(new ArrayList<Point>(Arrays.asList(new Point(2, 0), new Point(2, 1), new Point(2, 2), new Point(2, 3))));
		order.add(new ArrayList<Point>(Arrays.asList(new Point(3, 0), new Point(3, 1), new Point(3, 2))));
		e.loadLevel(order);
		e.setAllPipes();
		e.prepare();
		return e;
	}

	@Test
	public void addStartsOnlyOnItsOwnMarkerAndGrowsToANeighbourUntilClosed() {
		PuzzleEngine e = smallPuzzle();
		assertFalse("a foreign marker", e.Add(3, 0, 0));
		assertFalse("not a marker", e.Add(2, 1, 0));
		assertTrue(e.Add(2, 0, 0));
		// (2,2) is two cells away from the tail (2,0).
		assertFalse("not a neighbour of the tail", e.Add(2, 2, 0));
		assertFalse("the other colour's marker", e.Add(3, 0, 0));
		assertTrue(e.Add(2, 1, 0));
		// The pipe codes are refreshed after each accepted Add, before the far end's code is read
		// below.
		e.setUserPipes(0);
		assertTrue(e.Add(2, 2, 0));
		e.setUserPipes(0);
		assertTrue(e.Add(2, 3, 0));
		e.setUserPipes(0);
		assertEquals(1, e.pipes[2][3] % 10);
		assertFalse("a closed path", e.Add(1, 3, 0));
		assertFalse("a cell already used", e.Add(2, 2, 1));
	}

	@Test
	public void checkRemoveCutsAfterAMiddleCellAndClearsFromAnEnd() {
		PuzzleEngine e = smallPuzzle();
		for (int y = 0; y < 4; y++) {
			e.Add(2, y, 0);
			e.setUserPipes(0);
		}
		// A middle cell with colour -1 cuts colour 0's path after (2,1) and returns that colour,
		// 0.
		assertEquals(0, e.CheckRemove(2, 1, -1));
		assertEquals(Arrays.asList(new Point(2, 0), new Point(2, 1)), e.user.get(0));
		assertFalse(e.user_used[2][2]);
		assertEquals(PuzzleEngine.NON_PIPE, e.pipes[2][2]);
		assertEquals("the far marker is free again", 5, e.pipes[2][3] % 10);
		assertEquals("another colour's drag takes nothing", -1, e.CheckRemove(2, 1, 1));
		e.setUserPipes(0);
		assertEquals(0, e.CheckRemove(2, 0, -1));
		assertTrue(e.user.get(0).isEmpty());
		assertEquals(5, e.pipes[2][0] % 10);
		// With no path drawn the count equals MW*MH/2, which is 24 for the 6 by 8 net of n = 2.
		assertEquals(e.MW * e.MH / 2, e.CountSolved());
	}

	@Test
	public void makePathMakesMaxAttemptsAndSaysWhetherOneFilledTheNet() {
		PuzzleEngine e = new PuzzleEngine(2, 0);
		// A fixed seed makes the attempts repeatable.
		e.ran = new Random(1);
		e.makePath(1, false);
		assertFalse("max 1 makes one attempt", e.order.isEmpty());
		e.setMean(1);
		assertFalse("every path stops short of three cells", e.makePath(3, false));
	}

	@Test
	public void mapAndInverseMapAgreeAndNetNeighboursAreCubeNeighbours() {
		for (int n = 2; n <= 6; n++) {
			PuzzleEngine e = new PuzzleEngine(n, 0);
			for (int x = 0; x < 3 * n; x++)
				for (int y = 0; y < 4 * n; y++) {
					// inverseMap gives cube coordinates in entries 0 to 2 and a face in entry 3,
					// or null off the cube.
					int[] cube = e.inverseMap(x, y);
					assertEquals(playable(n, x, y), cube != null);
					if (cube == null) continue;
					assertEquals(new Point(x, y), e.map(cube[0], cube[1], cube[2], cube[3]));
					for (Point p : e.getNeighbours(x, y)) {
						assertTrue(neighbours(e, p, new Point(x, y)));
						int[] other = e.inverseMap(p.x, p.y);
						// Sum of the coordinate differences between the two small cubes.
						int apart = Math.abs(cube[0] - other[0]) + Math.abs(cube[1] - other[1]) + Math.abs(cube[2] - other[2]);
						// A neighbour is the next small cube on the same face, or the same cube's
						// face across the edge.
						assertTrue(cube[3] == other[3] ? apart == 1 : apart == 0);
					}
				}
		}
	}
}
