/*
 * Checks PafProcess on a hand-built 10 by 13 grid: peak and heat maps mark one arm's parts,
 * including two shoulder candidates, and uniform limb fields decide which shoulder joins the neck,
 * elbow and wrist into a single person.
 */
package com.Calranor.JustDanceMobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PafProcessTest {
    private static final int H = 10;
    private static final int W = 13;

    @Test
    public void chainsOnePersonThroughTheStrongestLimbCandidates() {
        float[][][] heat = new float[H][W][19];
        float[][][] peaks = new float[H][W][19];
        float[][][] paf = new float[H][W][38];
        // Neck (1), right shoulder (2), elbow (3) and wrist (4); a second, weaker shoulder lies below.
        int[][] parts = {{1, 0, 5}, {2, 4, 5}, {2, 4, 7}, {3, 8, 5}, {4, 12, 5}};
        for (int[] p : parts) {
            // The maps are indexed [y][x][part], so the entry {2, 4, 7} puts a shoulder candidate
            // at x=4, y=7.
            heat[p[2]][p[1]][p[0]] = 1f;
            peaks[p[2]][p[1]][p[0]] = 0.9f;
        }
        // Every limb field points right, so the level shoulder scores 1 and the low one about 0.89.
        for (float[][] row : paf) {
            for (float[] cell : row) {
                cell[12] = cell[14] = cell[16] = 1f;
            }
        }
        PafProcess process = new PafProcess();

        process.process_paf(H, W, H, heat, W, 19, 1, peaks, 1, H, W, paf);

        assertEquals(1, process.get_num_humans());
        int shoulder = process.get_part_cid(0, 2);
        assertEquals(4, process.get_part_x(shoulder));
        assertEquals(5, process.get_part_y(shoulder));
        assertEquals(12, process.get_part_x(process.get_part_cid(0, 4)));
        // Part 0 was never placed, so the person has no candidate for it.
        assertEquals(-1, process.get_part_cid(0, 0));
        // The expected score adds the four 0.9 peaks and three limb scores of 1, then divides by
        // 4: (3.6 + 3) / 4 = 1.65.
        assertEquals((4 * 0.9f + 3) / 4, process.get_score(0), 1e-5);
    }
}
