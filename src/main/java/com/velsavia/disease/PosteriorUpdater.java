package com.velsavia.disease;

import com.velsavia.util.BitSet;

import java.util.stream.IntStream;

/**
 * Static methods to update posterior probabilities using neighbour interactions.
 */
class PosteriorUpdater
{
   /**
    * Computes a set of tissue posterior probabilities from a set of starting tissue posterior probabilities,
    * along with neighbour interactions in 3D.
    * <p>
    * The method is invoked multithreaded, with the work split over the slices (Z-dimension).
    * The first and last slices are not updated.
    * </p>
    * <p>
    * For each voxel, the score of class <code>h</code> is
    * <code>exp(-sum<sub>j</sub>(betaA[j][h] * S<sub>j</sub> + betaB[j][h] * T<sub>j</sub>)) * P<sub>h</sub></code>,
    * where <code>S<sub>j</sub></code> is the sum of the probabilities of class <code>j</code> at the four in-plane
    * neighbours and <code>T<sub>j</sub></code> the sum at the two through-plane neighbours. Neighbours outside
    * the volume are skipped. The scores are normalised to sum to one; where they sum to zero, the starting
    * probabilities are kept.
    * </p>
    *
    * @param probabilities    A float[nES][nVoxels] array of probabilities.
    * @param directionalBetaA A 2D float array of interaction weights for the in-plane neighbours.
    * @param directionalBetaB A 2D float array of interaction weights for the through-plane neighbours.
    * @param newProbabilities A float[nES][nVoxels] array of updated probabilities to be
    *                         updated with this step.
    * @param nCols            the number of columns in the images.
    * @param nRows            the number of rows in the images.
    * @param nSlices          the number of slices in the image.
    */
   static void updatePosteriors3D(float[][] probabilities,
                                  float[][] directionalBetaA,
                                  float[][] directionalBetaB,
                                  float[][] newProbabilities,
                                  int nCols,
                                  int nRows,
                                  int nSlices)
   {
      // A voxel's index is slice × SLICE_SIZE + row × nCols + column, and every class array must
      // hold at least N_VOXELS elements. A 4 × 3 × 5 volume gives SLICE_SIZE 12 and N_VOXELS 60,
      // and column 1, row 2, slice 3 sits at 36 + 8 + 1 = 45.
      final int SLICE_SIZE = nCols * nRows;
      final int N_VOXELS = nCols * nRows * nSlices;
      // The class count comes from probabilities. newProbabilities and both beta arrays need at
      // least N_ES rows, and each beta row needs at least N_ES entries.
      final int N_ES = probabilities.length;

      // leave edges out
      IntStream.range(1, nSlices-1)
               .parallel()
               .forEach(slice ->
                        {
                           // Only slices 1 to nSlices - 2 are written. The first and last slices
                           // of newProbabilities keep whatever the caller put there, and with
                           // fewer than three slices nothing is written. Each task writes only its
                           // own slice and reads only probabilities, so no two tasks write the
                           // same element, provided the two arrays are distinct. The scratch
                           // arrays are allocated per task so that threads never share them.
                           double[] scores = new double[N_ES];
                           float[] independentNeighbourScores = new float[N_ES]; // sums over the in-plane neighbours
                           float[] dependentNeighbourScores = new float[N_ES]; // sums over the through-plane neighbours

                           // iterate over all voxels in this slice
                           for (int row = 0; row < nRows; row++)
                           {
                              final int rowIndex = slice * SLICE_SIZE + row * nCols;
                              for (int column = 0; column < nCols; column++)
                              {
                                 final int index = rowIndex + column;
                                 double totalScore = 0.0D;

                                 // define the neighbours for this voxel, in tissue space
                                 int anterior = row > 0 ? index - nCols : -1;
                                 int posterior = row < nRows - 1 ? index + nCols : -1;
                                 int right = column > 0 ? index - 1 : -1;
                                 int left = column < nCols - 1 ? index + 1 : -1;
                                 // Since the end slices are skipped, the inferior and superior
                                 // indices always fall inside the volume here.
                                 int inferior = index - SLICE_SIZE >= 0 ? index - SLICE_SIZE : -1;
                                 int superior = index + SLICE_SIZE < N_VOXELS ? index + SLICE_SIZE : -1;

                                 // compute the parts that feed into each ES before we multiply them by the prior feature weights
                                 for (int endpointStructure = 0; endpointStructure < N_ES; endpointStructure++)
                                 {
                                    // initialise the arrays.
                                    independentNeighbourScores[endpointStructure] = 0.0f;
                                    dependentNeighbourScores[endpointStructure] = 0.0f;
                                    scores[endpointStructure] = 0.0D;

                                    // add up the independent neighbours
                                    independentNeighbourScores[endpointStructure] +=
                                       anterior >= 0 ? probabilities[endpointStructure][anterior] : 0.0f;
                                    independentNeighbourScores[endpointStructure] +=
                                       posterior >= 0 ? probabilities[endpointStructure][posterior] : 0.0f;
                                    independentNeighbourScores[endpointStructure] +=
                                       right >= 0 ? probabilities[endpointStructure][right] : 0.0f;
                                    independentNeighbourScores[endpointStructure] +=
                                       left >= 0 ? probabilities[endpointStructure][left] : 0.0f;

                                    // add up the dependent neighbours
                                    dependentNeighbourScores[endpointStructure] +=
                                       superior >= 0 ? probabilities[endpointStructure][superior] : 0.0f;
                                    dependentNeighbourScores[endpointStructure] +=
                                       inferior >= 0 ? probabilities[endpointStructure][inferior] : 0.0f;
                                 }

                                 for (int endpointStructure1 = 0; endpointStructure1 < N_ES; endpointStructure1++)
                                 {
                                    for (int endpointStructure2 = 0; endpointStructure2 < N_ES; endpointStructure2++)
                                    {
                                       // Beta entries are indexed [neighbour class][scored class]:
                                       // entry [j][h] sets how strongly neighbours of class j
                                       // lower the score of class h. A negative entry raises it.
                                       scores[endpointStructure1] -= (directionalBetaA[endpointStructure2][
                                          endpointStructure1] * independentNeighbourScores[endpointStructure2] +
                                                                                 directionalBetaB[endpointStructure2][
                                                                                    endpointStructure1] *
                                                                                 dependentNeighbourScores[
                                                                                    endpointStructure2]);
                                    }
                                    // The exponential of the negated weighted sum, times the
                                    // voxel's own probability. Example with two classes: P = (0.5,
                                    // 0.5), betaA = {{0, 1}, {1, 0}}, betaB zero, and the four
                                    // in-plane neighbours fully class 0, so S = (4, 0). Class 0
                                    // scores 0.5 and class 1 scores exp(-4) × 0.5 ≈ 0.0092, which
                                    // normalise to about 0.982 and 0.018. StrictMath gives the
                                    // same results on every platform.
                                    scores[endpointStructure1] =
                                       StrictMath.exp(scores[endpointStructure1]) *
                                       probabilities[endpointStructure1][index];
                                    totalScore += scores[endpointStructure1];
                                 }
                                 for (int endpointStructure = 0; endpointStructure < N_ES; endpointStructure++)
                                 {
                                    // The total is zero when every class probability here is zero
                                    // or every exponential underflows. The voxel then keeps its
                                    // starting probabilities rather than dividing by zero.
                                    if (totalScore > 0.0D)
                                    {
                                       newProbabilities[endpointStructure][index] =
                                          (float)(scores[endpointStructure] / totalScore);
                                    }
                                    else
                                    {
                                       newProbabilities[endpointStructure][index] =
                                          probabilities[endpointStructure][index];
                                    }
                                 }
                              }
                           } // for all voxels in this slice
                        });
   } // updatePosteriors3D()

   /**
    * Computes a set of tissue posterior probabilities from a set of starting tissue
    * posterior probabilities, along with neighbour interactions in 3D, using only the positions indicated by a mask.
    * <p>
    * The method is invoked multithreaded, with the work split over the slices (Z-dimension).
    * Voxels on the edges of the volume are not updated.
    * </p>
    * <p>
    * The update is as for {@link #updatePosteriors3D}, except that only voxels in the mask are updated,
    * and only neighbours in the mask contribute.
    * </p>
    *
    * @param probabilities    A float[nES][nVoxels] array of probabilities.
    * @param directionalBetaA A 2D float array of interaction weights for the in-plane neighbours.
    * @param directionalBetaB A 2D float array of interaction weights for the through-plane neighbours.
    * @param newProbabilities A float[nES][nVoxels] array of updated probabilities to be
    *                         updated with this step.
    * @param mask             a <code>BitSet</code> controlling which voxels to update.
    * @param nCols            the number of columns in the images.
    * @param nRows            the number of rows in the images.
    * @param nSlices          the number of slices in the image.
    */
   static void updatePosteriors3DMasked(float[][] probabilities,
                                        float[][] directionalBetaA,
                                        float[][] directionalBetaB,
                                        float[][] newProbabilities,
                                        BitSet mask,
                                        int nCols,
                                        int nRows,
                                        int nSlices)
   {
      final int SLICE_SIZE = nCols * nRows;
      final int N_VOXELS = nCols * nRows * nSlices;
      final int N_ES = probabilities.length;

      // leave edges out
      IntStream.range(1, nSlices-1)
               .parallel()
               .forEach(slice ->
                        {
                           // The same threading rules apply as in updatePosteriors3D: one task per
                           // inner slice, scratch arrays owned by each task, and newProbabilities
                           // distinct from probabilities.
                           float[] independentNeighbourScores = new float[N_ES]; // sums over the in-plane neighbours
                           float[] dependentNeighbourScores = new float[N_ES]; // sums over the through-plane neighbours
                           double[] scores = new double[N_ES];

                           // iterate over all voxels in this slice
                           for (int row = 1; row < nRows-1; row++)
                           {
                              // The first and last rows and columns are skipped as well as the end
                              // slices. All six neighbours below therefore lie inside the volume
                              // and are true neighbours, so no bounds checks are needed.
                              final int rowIndex = slice * SLICE_SIZE + row * nCols;
                              for (int column = 1; column < nCols - 1; column++)
                              {
                                 final int index = rowIndex + column;
                                 double totalScore = 0.0D;
                                 // Voxels outside the mask, like edge voxels, are not written, so
                                 // the caller must have filled them in newProbabilities. A
                                 // neighbour outside the mask adds zero, the same as one whose
                                 // probability is zero for every class.
                                 if (mask.get(index))
                                 {
                                    // define the neighbours for this voxel, in tissue space
                                    final int anterior = index - nCols;
                                    final int posterior = index + nCols;
                                    final int right = index - 1;
                                    final int left = index + 1;
                                    final int inferior = index - SLICE_SIZE;
                                    final int superior = index + SLICE_SIZE;

                                    // compute the parts that feed into each ES before we multiply them by the prior feature weights
                                    for (int endpointStructure = 0; endpointStructure < N_ES; endpointStructure++)
                                    {
                                       // initialise the arrays.
                                       independentNeighbourScores[endpointStructure] = 0.0f;
                                       dependentNeighbourScores[endpointStructure] = 0.0f;
                                       scores[endpointStructure] = 0.0D;

                                       // add up the independent neighbours
                                       independentNeighbourScores[endpointStructure] +=
                                          mask.get(anterior) ? probabilities[endpointStructure][anterior] : 0.0f;
                                       independentNeighbourScores[endpointStructure] +=
                                          mask.get(posterior) ? probabilities[endpointStructure][posterior] : 0.0f;
                                       independentNeighbourScores[endpointStructure] +=
                                          mask.get(right) ? probabilities[endpointStructure][right] : 0.0f;
                                       independentNeighbourScores[endpointStructure] +=
                                          mask.get(left) ? probabilities[endpointStructure][left] : 0.0f;

                                       // add up the dependent neighbours
                                       dependentNeighbourScores[endpointStructure] +=
                                          mask.get(superior) ? probabilities[endpointStructure][superior] : 0.0f;
                                       dependentNeighbourScores[endpointStructure] +=
                                          mask.get(inferior) ? probabilities[endpointStructure][inferior] : 0.0f;
                                    }

                                    for (int endpointStructure1 = 0; endpointStructure1 < N_ES; endpointStructure1++)
                                    {
                                       for (int endpointStructure2 = 0; endpointStructure2 < N_ES; endpointStructure2++)
                                       {
                                          scores[endpointStructure1] -= (directionalBetaA[endpointStructure2][
                                             endpointStructure1] * independentNeighbourScores[endpointStructure2] +
                                                                                    directionalBetaB[endpointStructure2][
                                                                                       endpointStructure1] *
                                                                                    dependentNeighbourScores[
                                                                                       endpointStructure2]);
                                       }
                                       // Scoring and normalisation match updatePosteriors3D, using
                                       // only the masked neighbour sums.
                                       scores[endpointStructure1] =
                                          StrictMath.exp(scores[endpointStructure1]) *
                                          probabilities[endpointStructure1][index];
                                       totalScore += scores[endpointStructure1];
                                    }
                                    for (int endpointStructure = 0; endpointStructure < N_ES; endpointStructure++)
                                    {
                                       if (totalScore > 0.0D)
                                       {
                                          newProbabilities[endpointStructure][index] =
                                             (float)(scores[endpointStructure] / totalScore);
                                       }
                                       else
                                       {
                                          newProbabilities[endpointStructure][index] =
                                             probabilities[endpointStructure][index];
                                       }
                                    }
                                 }
                              }
                           } // for all voxels in this slice
                        });
   } // updatePosteriors3DMasked()


   /**
    * Computes a set of tissue posterior probabilities from a set of starting tissue
    * posterior probabilities, along with neighbour interactions in 2D.
    * <p>
    * For each voxel, the score of class <code>h</code> is
    * <code>exp(-sum<sub>j</sub>(betaA[j][h] * S<sub>j</sub>)) * P<sub>h</sub></code>,
    * where <code>S<sub>j</sub></code> is the sum of the probabilities of class <code>j</code> at the four
    * neighbours in the slice. Neighbours outside the slice are skipped. The scores are normalised to sum
    * to one; where they sum to zero, the starting probabilities are kept.
    * </p>
    *
    * @param probabilities    A float[nES][nVoxels] array of probabilities.
    * @param directionalBetaA A 2D float array of interaction weights for the in-plane neighbours.
    * @param directionalBetaB A 2D float array, which is ignored.
    * @param newProbabilities A float[nES][nVoxels] array of updated probabilities to be
    *                         updated with this step.
    * @param nCols            the number of columns in the images.
    * @param nRows            the number of rows in the images.
    */
   static void updatePosteriors2D(float[][] probabilities,
                                  float[][] directionalBetaA,
                                  float[][] directionalBetaB,
                                  float[][] newProbabilities,
                                  int nCols,
                                  int nRows)
   {
      // Only the first nCols × nRows entries of each class array are read or written, so this
      // handles a single slice with index row × nCols + column. directionalBetaB is never read.
      final int SLICE_SIZE = nCols * nRows;
      final int N_ES = probabilities.length;

      // Scratch arrays are reused for every voxel, and the method runs on the calling thread only.
      // probabilities and newProbabilities must be distinct; otherwise already-updated voxels
      // would feed into their later neighbours.
      float[] independentNeighbourScores = new float[N_ES]; // sums over the in-plane neighbours
      double[] scores = new double[N_ES];

      // iterate over all voxels in this slice
      for (int row = 0; row < nRows; row++)
      {
         final int rowIndex = row * nCols;
         for (int column = 0; column < nCols; column++)
         {
            final int index = rowIndex + column;
            double totalScore = 0.0D;

            // define the neighbours for this voxel, in tissue space
            final int anterior = index - nCols >= 0 ? index - nCols : -1;
            // posterior is tested against the slice size and left against the row end, so nothing
            // beyond the slice is read.
            final int posterior = index + nCols < SLICE_SIZE ? index + nCols : -1;
            final int right = column > 0 ? index - 1 : -1;
            final int left = column < nCols - 1 ? index + 1 : -1;

            // compute the parts that feed into each ES before we multiply them by the prior feature weights
            for (int endpointStructure = 0; endpointStructure < N_ES; endpointStructure++)
            {
               // initialise the arrays.
               independentNeighbourScores[endpointStructure] = 0.0f;
               scores[endpointStructure] = 0.0D;

               // add up the independent neighbours
               independentNeighbourScores[endpointStructure] +=
                  anterior >= 0 ? probabilities[endpointStructure][anterior] : 0.0f;
               independentNeighbourScores[endpointStructure] +=
                  posterior >= 0 ? probabilities[endpointStructure][posterior] : 0.0f;
               independentNeighbourScores[endpointStructure] +=
                  right >= 0 ? probabilities[endpointStructure][right] : 0.0f;
               independentNeighbourScores[endpointStructure] +=
                  left >= 0 ? probabilities[endpointStructure][left] : 0.0f;
            }

            for (int endpointStructure1 = 0; endpointStructure1 < N_ES; endpointStructure1++)
            {
               for (int endpointStructure2 = 0; endpointStructure2 < N_ES; endpointStructure2++)
               {
                  // Only the in-plane term of the 3D update is used. With betaA = {{0, 1}, {1, 0}}
                  // and all four neighbours fully class 0, class 1's score is scaled by exp(-4) ≈
                  // 0.018 relative to class 0's.
                  scores[endpointStructure1] -= (directionalBetaA[endpointStructure2][
                     endpointStructure1] * independentNeighbourScores[endpointStructure2]);
               }
               scores[endpointStructure1] =
                  StrictMath.exp(scores[endpointStructure1]) *
                  probabilities[endpointStructure1][index];
               totalScore += scores[endpointStructure1];
            }
            for (int endpointStructure = 0; endpointStructure < N_ES; endpointStructure++)
            {
               // A zero total keeps the starting probabilities instead of dividing by zero.
               if (totalScore > 0.0D)
               {
                  newProbabilities[endpointStructure][index] =
                     (float)(scores[endpointStructure] / totalScore);
               }
               else
               {
                  newProbabilities[endpointStructure][index] =
                     probabilities[endpointStructure][index];
               }
            }
         }
      } // for all voxels in this slice
   } // updatePosteriors2D()

   /**
    * Computes a set of tissue posterior probabilities from a set of starting tissue
    * posterior probabilities, along with neighbour interactions in 2D, using only voxels indicated in a mask.
    * <p>
    * The update is as for {@link #updatePosteriors2D}, except that only voxels in the mask are updated,
    * and only neighbours in the mask contribute. Voxels on the edges of the slice are not updated.
    * </p>
    *
    * @param probabilities    A float[nES][nVoxels] array of probabilities.
    * @param directionalBetaA A 2D float array of interaction weights for the in-plane neighbours.
    * @param directionalBetaB A 2D float array, which is ignored.
    * @param newProbabilities A float[nES][nVoxels] array of updated probabilities to be
    *                         updated with this step.
    * @param mask             a <code>BitSet</code> controlling which voxels to update.
    * @param nCols            the number of columns in the images.
    * @param nRows            the number of rows in the images.
    */
   static void updatePosteriors2DMasked(float[][] probabilities,
                                        float[][] directionalBetaA,
                                        float[][] directionalBetaB,
                                        float[][] newProbabilities,
                                        BitSet mask,
                                        int nCols,
                                        int nRows)
   {
      // The first and last rows and columns are skipped, so the four neighbours below always lie
      // in the slice next to the voxel. Edge voxels and unmasked voxels are not written in
      // newProbabilities.
      final int SLICE_SIZE = nCols * nRows;
      final int N_ES = probabilities.length;

      // Scratch arrays are reused across voxels on the calling thread only, and probabilities and
      // newProbabilities must be distinct.
      float[] independentNeighbourScores = new float[N_ES]; // sums over the in-plane neighbours
      double[] scores = new double[N_ES];

      // iterate over all voxels in this slice
      for (int row = 1; row < nRows - 1; row++)
      {
         final int rowIndex = row * nCols;
         for (int column = 1; column < nCols - 1; column++)
         {
            final int index = rowIndex + column;
            // Neighbours outside the mask add zero to the sums.
            if (mask.get(index))
            {
               double totalScore = 0.0D;

            // define the neighbours for this voxel, in tissue space
            final int anterior = index - nCols;
            final int posterior = index + nCols;
            final int right = index - 1;
            final int left = index + 1;

               // compute the parts that feed into each ES before we multiply them by the prior feature weights
               for (int endpointStructure = 0; endpointStructure < N_ES; endpointStructure++)
               {
                  // initialise the arrays.
                  independentNeighbourScores[endpointStructure] = 0.0f;
                  scores[endpointStructure] = 0.0D;

                  // add up the independent neighbours
                  independentNeighbourScores[endpointStructure] +=
                     mask.get(anterior) ? probabilities[endpointStructure][anterior] : 0.0f;
                  independentNeighbourScores[endpointStructure] +=
                     mask.get(posterior) ? probabilities[endpointStructure][posterior] : 0.0f;
                  independentNeighbourScores[endpointStructure] +=
                     mask.get(right) ? probabilities[endpointStructure][right] : 0.0f;
                  independentNeighbourScores[endpointStructure] +=
                     mask.get(left) ? probabilities[endpointStructure][left] : 0.0f;
               }

            // Scoring and normalisation match updatePosteriors2D, using only the masked neighbour
            // sums.
            for (int endpointStructure1 = 0; endpointStructure1 < N_ES; endpointStructure1++)
            {
               for (int endpointStructure2 = 0; endpointStructure2 < N_ES; endpointStructure2++)
               {
                  scores[endpointStructure1] -= (directionalBetaA[endpointStructure2][
                     endpointStructure1] * independentNeighbourScores[endpointStructure2]);
               }
               scores[endpointStructure1] =
                  StrictMath.exp(scores[endpointStructure1]) *
                  probabilities[endpointStructure1][index];
               totalScore += scores[endpointStructure1];
            }
            for (int endpointStructure = 0; endpointStructure < N_ES; endpointStructure++)
            {
               if (totalScore > 0.0D)
               {
                  newProbabilities[endpointStructure][index] =
                     (float)(scores[endpointStructure] / totalScore);
               }
               else
               {
                  newProbabilities[endpointStructure][index] =
                     probabilities[endpointStructure][index];
               }
            }
            } // if (mask.get(index))
         }
      } // for all voxels in this slice
   } // updatePosteriors2DMasked()
}
