package com.velsavia.video;

/**
 * The recording state.
 */
enum RecordingState
{
    /**
     * The video recorder is recording.
     */
    RECORDING,

    /**
     * The video recorder is paused.
     */
    PAUSED,

    /**
     * The video recorder is stopped.
     */
    STOPPED,

    /**
     * The video recorder is cancelled.
     */
    CANCELLED
}
