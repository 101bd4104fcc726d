/*
 * Callback that receives a progress value as a percentage.
 */
package com.zalvetia.vcam.shared.callbacks;

public interface ProgressCB {
   void progressUpdate(int percentage);
}
