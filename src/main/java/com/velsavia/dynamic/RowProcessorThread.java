package com.velsavia.dynamic;

import com.velsavia.fourier.FitException;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * Thread to perform analysis on a row (Y) of dynamic data.
 */
class RowProcessorThread extends CancellableThread
{
  /**
   * The SliceProcessor that owns this.
   */
  final SliceProcessor sliceProcessor;

  /**
   * The row to process.
   */
  private final int row;

  /**
   * The dynamic model results for the slice, one per pixel.
   */
  private final DynamicResult[] sliceResults;

  /**
   * The MonitorWorker to notify as the calculation proceeds.
   */
  private final MonitorWorker worker;

  /**
   * Create a thread to process a row (Y) of a slice of dynamic data.
   *
   * @param sliceProcessor the SliceProcessor that owns this thread.
   * @param row         the row to process.
   * @param sliceResults the DynamicModel results for the slice, one per pixel.
   * @param worker      the MonitorWorker to notify as the calculation proceeds.
   */
  RowProcessorThread(final SliceProcessor sliceProcessor,
                     final int row,
                     final DynamicResult[] sliceResults,
                     final MonitorWorker worker)
  {
    super();
    this.sliceProcessor = sliceProcessor;
    // Every row thread gets the same name, so threads cannot be told apart by name.
    this.setName(this.getClass().getSimpleName());
    this.row = row;
    this.sliceResults = sliceResults;
    this.worker = worker;
  } // constructor


  /**
   * The function that executes the thread.
   */
  @Override
  public void run()
  {
    for (int col = 0; col < this.sliceProcessor.nCols; col++)
    {
      // Row-major index into the flattened slice. Example: 64 columns, row 2, column 3 gives index
      // 131.
      final int index = (this.row * this.sliceProcessor.nCols) + col;
      if (this.sliceProcessor.dynamicData[index] != null)
      {
        try
        {
          this.sliceResults[index] = this.sliceProcessor.dynamicModel.fit(this.sliceProcessor.dynamicData[index],
                                                                          col,
                                                                          this.row,
                                                                          this.sliceProcessor.slice,
                                                                          this.sliceProcessor.autoCorrelationEstimate,
                                                                          this.worker);
        }
        catch (final ArithmeticException|FitException|CancelledException e)
        {
          // A failed fit or a cancellation leaves null, the same as a skipped vector. The loop
          // then continues with the next column.
          this.sliceResults[index] = null;
        }
      } // if
      else
      {
        // A null input vector is not fitted, and its result is set to null explicitly.
        this.sliceResults[index] = null;
      }
    } // for
  } // run() method

} // RowProcessorThread class
