package com.velsavia.disease;

import com.velsavia.apps.particle.EdgeMode;
import com.velsavia.util.BitSet;
import com.velsavia.util.MonitorWorker;

import java.util.List;

import javax.vecmath.Point3i;

/**
 * Refines a region.
 * <ul>
 * <li>Prunes disjoint components of the CSF mask if they are entirely set in the WMH mask.</li>
 * <li>Fills in holes in the segmentation mask if they are surrounded only by grey matter, only by
 * white matter, or by both.</li>
 * </ul>
 */
class RegionRefiner {
    /**
     * The particle size limit used when finding CSF particles to prune.
     */
    private final static int MIN_PRUNE_SIZE = 100;
    /**
     * The particle size limit used when finding holes to fill.
     */
    private final static int MIN_FILL_SIZE = 500;

    /**
     * Prune entirely disjoint components of the CSF mask if they are entirely filled by WMH.
     *
     * @param probabilities a set of probability images representing each input class.
     * @param wmMask        the initial white matter mask. Used as a hole mask here.
     * @param nCols         the number of columns in a slice.
     * @param nRows         the number of rows in a slice.
     * @param nSlices       the number of slices in a 3D image.
     * @param worker        a MonitorWorker to report progress, or <code>null</code> if none.
     */
    static void pruneCsf(final float[][] probabilities,
                         final BitSet wmMask,
                         final int nCols, final int nRows, final int nSlices,
                         final MonitorWorker worker) {
        // The probabilities arrays are changed in place. By the comments below, index 0 is grey
        // matter, 1 white matter, 2 CSF and 3 WMH. Work is done slice by slice in 2D.
        final int nSliceVoxels = nCols * nRows;
        final BitSet csf = new BitSet(nSliceVoxels);
        for (int z = 0; z < nSlices; z++) {
            if (worker != null)
                worker.checkCancelled("Pruning CSF, slice " + (z + 1));
            int p = z * nSliceVoxels;
            final int nextSliceVoxel = (z + 1) * nSliceVoxels;
            // This copies only this slice's bits from wmMask, so its indices run from 0 to
            // nSliceVoxels - 1.
            BitSet holeMask = wmMask.get(p, nextSliceVoxel);
            holeMask.flip(0, holeMask.size()); // holes are where the white matter mask is not set
            int p3 = 0;
            // csf is reused for every slice, so it must be cleared first. p3 is the index within
            // the slice.
            csf.clear();
            for (int pv = p; pv < nextSliceVoxel; pv++) {
                // The comparisons are strict, so a voxel tied with any other class is not marked
                // as CSF.
                if (probabilities[2][pv] > 0.0f &&
                        (probabilities[2][pv] > probabilities[0][pv]) &&
                        (probabilities[2][pv] > probabilities[1][pv]) &&
                        (probabilities[2][pv] > probabilities[3][pv]))
                    csf.set(p3); // CSF
                // Voxels that are mostly WMH are added to the hole mask. A CSF particle bordered
                // by WMH or non-white-matter therefore still qualifies for pruning.
                if (probabilities[3][pv] > 0.0f &&
                        (probabilities[3][pv] > probabilities[0][pv]) &&
                        (probabilities[3][pv] > probabilities[1][pv]) &&
                        (probabilities[3][pv] > probabilities[2][pv]))
                    holeMask.set(p3); // WMH
                p3++;
            } // for ...
            // With nSlices set to 1, particles are found within this slice only.
            List<Particle2> particles = Particle2.findParticles(csf,
                    nCols, nRows, 1,
                    true,
                    EdgeMode.EDGE_AND_CORNER, MIN_PRUNE_SIZE,
                    worker);
            BitSet pruneMask = new BitSet(nCols * nRows);
            final int nParticles = particles.size();
            for (Particle2 p2 : particles) {
                if (worker != null)
                    worker.checkCancelled();
                p2.toMask(pruneMask);
                int nComplement = p2.countComplement(nCols, nRows, 1);
                int nUnmatched = p2.countUnmatched(holeMask, nCols, nRows, 1);

                if (nComplement == nUnmatched) { // it's entirely set in the holeMask
                    for (final Point3i point : p2) {
                        // The particle point is in slice coordinates, so the slice offset comes
                        // from z.
                        p3 = point.x + point.y * nCols + z * nSliceVoxels;
                        probabilities[2][p3] = 0.0f; // remove CSF
                        probabilities[1][p3] = 0.0f;
                        probabilities[0][p3] = 0.0f;
                        probabilities[3][p3] = 1.0f; // add to WMH class
                    } // for ...
                } // if
            } // for ...
        } // for ...
    } // pruneCsf()

    /**
     * Fill isolated groups of BG if they are surrounded by only grey matter, only white matter, or both.
     *
     * @param probabilities a set of probability images representing each input class.
     * @param nCols         the number of columns in a slice.
     * @param nRows         the number of rows in a slice.
     * @param nSlices       the number of slices in a 3D image.
     * @param worker        a MonitorWorker to report progress, or <code>null</code> if none.
     */
    static void fillHoles(final float[][] probabilities,
                          final int nCols, final int nRows, final int nSlices,
                          final MonitorWorker worker) {
        final int nSliceVoxels = nCols * nRows;
        final BitSet bg2d = new BitSet(nSliceVoxels); // 2D hole mask
        final BitSet gm = new BitSet(nSliceVoxels);
        final BitSet wm = new BitSet(nSliceVoxels);
        for (int z = 0; z < nSlices; z++) {
            if (worker != null)
                worker.checkCancelled("Filling, slice " + (z + 1));
            int p = z * nSliceVoxels;
            bg2d.clear();
            gm.clear();
            wm.clear();
            int p3 = 0;
            // p3 always equals pv here. Both are indices within the slice, while p is the index in
            // the whole volume.
            for (int pv = 0; pv < nSliceVoxels; pv++) {
                p = z * nSliceVoxels + pv;
                // The else-if order puts each voxel in at most one mask. BG wins a tie with GM,
                // and GM wins a tie with WM, because GM is tested first.
                if (probabilities[3][p] > 0.0f &&
                        (probabilities[3][p] >= probabilities[0][p]) &&
                        (probabilities[3][p] > probabilities[1][p]) &&
                        (probabilities[3][p] > probabilities[2][p]))
                    bg2d.set(p3); // BG
                else if (probabilities[0][p] > 0.0f &&
                        (probabilities[0][p] >= probabilities[1][p]) &&
                        (probabilities[0][p] >= probabilities[2][p]) &&
                        (probabilities[0][p] >= probabilities[3][p]))
                    gm.set(p3); // GM
                else if (probabilities[1][p] > 0.0f &&
                        (probabilities[1][p] >= probabilities[0][p]) &&
                        (probabilities[1][p] >= probabilities[2][p]) &&
                        (probabilities[1][p] >= probabilities[3][p]))
                    wm.set(p3); // WM
                p3++;
            } // for ...
            if (worker != null)
                worker.checkCancelled();
            List<Particle2> particles = Particle2.findParticles(bg2d,
                    nCols, nRows, 1,
                    false,
                    EdgeMode.EDGE_AND_CORNER, MIN_FILL_SIZE,
                    worker);
            for (Particle2 p2 : particles) {
                if (worker != null)
                    worker.checkCancelled();
                int nComplement = p2.countComplement(nCols, nRows, 1);
                int nUnmatchedGM = p2.countUnmatched(gm, nCols, nRows, 1);
                int nUnmatchedWM = p2.countUnmatched(wm, nCols, nRows, 1);
                int nUnmatchedGMWM = nUnmatchedGM + nUnmatchedWM;

                // The tests run in this order: GM only, then WM only, then GM and WM together. A
                // particle matching an earlier test never reaches a later one.
                if (nUnmatchedGM == nComplement) // surrounded entirely by grey matter
                {
                    for (final Point3i point : p2) {
                        p = z * nSliceVoxels + point.y * nCols + point.x;
                        probabilities[3][p] = 0.0f; // kill BG
                        probabilities[0][p] = 1.0f; // gray matter
                        probabilities[1][p] = 0.0f;
                        probabilities[2][p] = 0.0f;
                    } // for ...
                } else if (nUnmatchedWM == nComplement) {
                    for (final Point3i point : p2) {
                        p = z * nSliceVoxels + point.y * nCols + point.x;
                        probabilities[3][p] = 0.0f;
                        probabilities[1][p] = 1.0f; // WM
                        probabilities[0][p] = 0.0f;
                        probabilities[2][p] = 0.0f;
                    } // for ...
                } else if (nUnmatchedGMWM == nComplement) {
                    for (final Point3i point : p2) {
                        p = z * nSliceVoxels + point.y * nCols + point.x;
                        // Each voxel in a mixed-border hole goes to whichever of WM or GM scores
                        // higher. A tie goes to grey matter.
                        if (probabilities[1][p] > probabilities[0][p]) {
                            probabilities[1][p] = 1.0f;
                        } // white matter
                        else {
                            probabilities[0][p] = 1.0f;
                        } // gray matter
                        probabilities[3][p] = 0.0f; // remove ambiguous voxels
                        probabilities[2][p] = 0.0f;
                    } // for ...
                } // if
            } // for ...
        } // for ... z
    } // fillHoles()

} // class RegionRefiner
