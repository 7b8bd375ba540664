import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Searches an open 11x13 map in eight directions; Actor itself asks for four. */
public class PathFinderTest {

    @Test
    public void aStraightDiagonalPaysNoTurnCostAfterItsFirstStep() {
        PathFinder finder = new PathFinder();
        // An 11x13 map with no blocked cells.
        finder.init(11, 13, new byte[11 * 13], 10, 14, 20, 8);
        finder.findPath(0, 0, 7, 4, 4, 0, 0, 11, 13);
        for (int i = 1; i <= 4; i++) {
            // Step i is row i, column i in an 11-wide map: cells 12, 24, 36, 48. The start cell is
            // not a step.
            assertEquals(i * 11 + i, finder.getStep(i - 1));
        }
        // -1 after the last step.
        assertEquals(-1, finder.getStep(4));
    }
}
