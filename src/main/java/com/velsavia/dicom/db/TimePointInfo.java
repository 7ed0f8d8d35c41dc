package com.velsavia.dicom.db;

/**
 * The time point of a clinical trial that a study is assigned to; {@link TimePoint} is the one
 * the Database Manager assigns.
 */
interface TimePointInfo
{
}
