package com.torvodor.viewer.app;

interface ShimDownloadProgressListener
{
  /**
   * Receives notification when download progress is updated.
   * 
   * @param application
   *          the {@link ShimCodeApplicationDefinition} whose download progress is to be updated.
   * @param percentComplete
   *          the percentage completed.
   */
  void updateStatus(ShimCodeApplicationDefinition application, final int percentComplete);

  /**
   * Receives notification when download is completed.
   * 
   * @param application
   *          the {@link ShimCodeApplicationDefinition} whose download completed.
   */
  void downloadCompleted(ShimCodeApplicationDefinition application);

  /**
   * Receives the notification when all downloads have been processed.
   */
  void downloadComplete();
}
