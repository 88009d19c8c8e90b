package com.tools.netgel.blueway;

/**
 * The job service that ActivityRecognizedService.lancer enqueues work for under job id 1; each
 * work item is handled by ActivityRecognizedService.onHandleWork.
 */
public class BlueWayService extends ActivityRecognizedService
{
}
