/*
 * Callback that receives a BreastLocalization right after its computed results are updated.
 */
package com.torvodor.renderer.presentation.marktation;

public interface BreastLocalizationChangeListener {
  public void ContentChanged(BreastLocalization source);
}
