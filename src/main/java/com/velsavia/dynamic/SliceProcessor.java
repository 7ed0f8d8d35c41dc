package com.velsavia.dynamic;

import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.util.LinkedList;
import java.util.List;

/**
 * SliceProcessor processes a slice of dynamic data on multiple threads, one worker thread per row of pixels.
 */
public class SliceProcessor
{
  /**
   * The overall number of progress steps.
   */
  public static final int N_PROGRESS_STEPS = 1000;

  /**
   * The dynamic model.
   */
  final DynamicModel dynamicModel;

  /**
   * The dynamic data.
   */
  final float[][] dynamicData;

  /**
   * The slice being processed.
   */
  final int slice;

  /**
   * The number of columns of data to process.
   */
  final int nCols;

  /**
   * The number of rows of data to process.
   */
  private final int nRows;

  /**
   * The total number of slices in the full 3D multi-slice multi-time point data set.
   */
  private final int nSlices;

  /**
   * If <code>true</code>, process in in verbose mode.
   */
  private final boolean verbose;

  /**
   * The estimated AutoCorrelation.
   */
  final AutoCorrelationEstimate autoCorrelationEstimate;

  /**
   * The MonitorWorker to notify as the calculation proceeds.
   */
  private final MonitorWorker worker;

  /**
   * Creates a SliceProcessor for a slice of dynamic data.
   *
   * @param dynamicModel           the dynamic model.
   * @param dynamicData            the slice of dynamic data, as a 2D array. The first index is the vector index, corresponding to
   *                               the flattened image index in X and Y. A <code>null</code> element indicates that it should not
   *                               be processed. The second index is the time point.
   * @param nCols                  the number of columns of data to process.
   * @param slice                  the slice number.
   * @param nSlices                the number of slices in total.
   * @param verbose                if true, process in in verbose mode.
   * @param worker                 the optional MonitorWorker to notify as the calculation proceeds.
   * @param autoCorrelationEstimate the AutoCorrelation estimate to use.
   */
  public SliceProcessor(final DynamicModel dynamicModel,
                        final float[][] dynamicData,
                        final int nCols,
                        final int slice,
                        final int nSlices,
                        final boolean verbose,
                        final MonitorWorker worker,
                        final AutoCorrelationEstimate autoCorrelationEstimate)
  {
    this.dynamicModel = dynamicModel;
    this.dynamicData = dynamicData;
    this.slice = slice;
    this.nCols = nCols;
    // Integer division: dynamicData.length should be a multiple of nCols. For example, 4096
    // vectors with 64 columns give 64 rows. Any remainder vectors are never processed.
    this.nRows = dynamicData.length / nCols;
    this.nSlices = nSlices;
    this.verbose = verbose;
    this.worker = worker;
    this.autoCorrelationEstimate = autoCorrelationEstimate;
  } // Constructor

  /**
   * Processes a slice of dynamic data.
   *
   * @return an array of DynamicResult objects, one for each vector processed in the slice. A null value indicates
   * that the vector has not been processed.
   */
  public DynamicResult[] process()
  {
    final DynamicResult[] sliceResults = new DynamicResult[nRows * nCols];

    // find the number of processors
    final int nProcessors = Runtime.getRuntime().availableProcessors();

    // This lowers the priority of the calling thread for the whole slice. The priority is not
    // restored on return.
    Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

    // to store a list of the operations we want to complete
    final List<RowProcessorThread> processorThreads = new LinkedList<RowProcessorThread>();

    // The starting progress reflects the slices already done. For example, slice 2 of 10 gives
    // 0.2, which is 200 of the 1000 steps.
    float progress = (float)this.slice / this.nSlices;
    int nProgressStepsDone = (int)(progress * N_PROGRESS_STEPS);
    int previousProgressLength =
            LocaleIndependentFormats.ONE_DP_PERCENTAGE_FORMAT.format(progress).length();

      for (int y = 0; y < this.nRows; y++)
      {

        // wait for processors if necessary
        while (processorThreads.size() >= nProcessors)
        {
          // At most one running row thread per processor. The oldest is joined first. It is
          // removed from the list even if the join was interrupted, so it may still be running.
          try
          {
            processorThreads.get(0).join();
          }
          catch (final InterruptedException ex)
          {
            System.err.println(" interrupted!");
          }
          processorThreads.remove(0);
        } // while waiting for CPUs to be available

        // Each row thread writes only its own row's indices of sliceResults, so the threads share
        // the array without locking.
        RowProcessorThread rowProcessor = new RowProcessorThread(this, y, sliceResults, this.worker);
        rowProcessor.setPriority(Thread.MIN_PRIORITY);
        rowProcessor.start();
        processorThreads.add(rowProcessor);

        // increment the progress if required
        if (this.nRows * this.nSlices > 1)
          progress = ((float)this.slice / this.nSlices) +
                     ((float)y / (this.nRows * this.nSlices - 1));
        else
          progress = 1;

        // ensure the progress monitor is finished if we're on the last slice
        if (this.slice == this.nSlices - 1 && y == this.nRows - 1)
          progress = 1;
        // Progress is reported only when the step count changes or progress reaches 1. Example:
        // slice 1 of 4 with 64 rows gives 0.25 + y/255. On the last row of the last slice,
        // progress is forced to exactly 1.
        if ((int)(N_PROGRESS_STEPS * progress) != nProgressStepsDone || progress == 1)
        {
          String progressText = LocaleIndependentFormats.ONE_DP_PERCENTAGE_FORMAT.format(progress);
          if (this.worker != null)
          {
            // Locking the worker serialises this call with any other code that synchronises on the
            // same worker object.
            synchronized (this.worker)
            {
              this.worker.checkCancelled(progressText + " complete",
                                         (int)(N_PROGRESS_STEPS * progress));
            }
          }
          if (this.verbose)
          {
            // Backspaces erase the previously printed percentage so the console line is
            // overwritten in place.
            for (int i = 0; i < previousProgressLength; i++)
              System.out.print("\b");
            System.out.print(progressText);
            previousProgressLength = progressText.length();
          }
          nProgressStepsDone = (int)(N_PROGRESS_STEPS * progress);
        } // if finished processing a rows worth of data
      } // for y (rows)

    // wait for processors to finish
    while (processorThreads.size() > 0)
    {
      // All row threads are joined before returning, so every row has been attempted. The only
      // exception is a thread whose join was interrupted.
      try
      {
        processorThreads.get(0).join();
      }
      catch (final InterruptedException ex)
      {
        System.err.println(" interrupted!");
      }
      processorThreads.remove(0);
    } // while threads are still running

    return sliceResults;
  } // process() method

} // SliceProcessor class
