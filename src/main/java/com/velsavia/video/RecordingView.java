package com.velsavia.video;

/**
 * A view of the video recorder: the recorder's dialog, or the indicator that shows it is
 * recording.
 */
interface RecordingView
{
}
